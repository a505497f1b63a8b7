/*
 * Checks that the @API methods of a porter class inside a dex file have parameter and return types
 * whose structure matches the tags they declare. The constructor loads every class of the dex into
 * a map keyed by type descriptor. verify visits the porter's methods, and verifyMethod requires
 * one parameter and a unique name before checking paramTag against the parameter type and retTag
 * against the return type. verifyClzAndTags compares each tag's Java class field by field with the
 * dex class, then descends into the dex class's own tagged instance fields. apiNames and walked
 * persist, so a second verify on the same object reports every API name as a duplicate.
 */
package cn.edu.belriza.flowdroid.cmd;

import cn.edu.belriza.apiminier.debug.DexAnnotationHelper;
import cn.edu.belriza.apiminier.semantics.API;
import cn.edu.belriza.apiminier.semantics.Tags;
import cn.edu.belriza.apiminier.semantics.tag.Tag;

import com.googlecode.d2j.Field;
import com.googlecode.d2j.node.DexAnnotationNode;
import com.googlecode.d2j.node.DexAnnotationNode.Item;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFieldNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.reader.DexFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIVerifier {
    /**
     * Keyed by descriptor, such as "Lcom/example/Foo;", which is the same form used for field,
     * parameter and return types.
     */
    Map<String, DexClassNode> clzs = new HashMap<String, DexClassNode>();
    DexClassNode porterClz;
    Set<String> apiNames;
    // classes whose fields have been walked, so that a class holding its own type ends the walk
    Set<String> walked = new HashSet<String>();

    public APIVerifier(File dexFile, String porterName) {
        // A read failure is only printed; the map stays empty, porterClz is null and verify
        // returns false.
        try {
            DexFileReader dfr = new DexFileReader(dexFile);
            DexFileNode dfn = new DexFileNode();
            dfr.accept(dfn);
            for (DexClassNode dcn : dfn.clzs) {
                this.clzs.put(dcn.className, dcn);
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Converts a dotted name to a descriptor: a.b.C becomes La/b/C;.
        porterClz = this.clzs.get("L" + porterName.replace(".", "/") + ";");
        apiNames = new HashSet<String>();
    }

    public static boolean verify(File dexFile, String porterName) {
        APIVerifier verifier = new APIVerifier(dexFile, porterName);
        return verifier.verify();
    }

    public boolean verify() {
        if (porterClz == null) {
            System.out.println("porterClz is null");
            return false;
        }
        // Stops at the first failing method, so later methods are neither checked nor printed.
        for (DexMethodNode m : porterClz.methods) {
            if (!verifyMethod(m)) {
                return false;
            }
        }
        return true;
    }

    private static final String TAG = "[APIVerifier] ";

    private boolean verifyMethod(DexMethodNode m) {
        DexAnnotationNode api = DexAnnotationHelper.getAnnotation(m.anns,
                API.class);
        // Methods without @API are accepted without any check.
        if (api == null) {
            return true;
        }
        System.out.println(TAG + "verify method:" + m.method.toString());
        if (m.method.getParameterTypes() != null
                && m.method.getParameterTypes().length != 1) {
            System.out.println(TAG + "Error! Unsupported parameter number:"
                    + m.method);
            return false;
        }
        if (apiNames.contains(m.method.getName())) {
            System.out.println(TAG + "Error! Duplicate api method name:"
                    + m.method.getName());
            return false;
        }
        // The name is recorded before the type checks, so a method that fails still reserves its
        // name.
        apiNames.add(m.method.getName());

        List<Tag> tags = getTags(api, "paramTag");
        System.out.println(TAG + "verify Parameter, clz:"
                + m.method.getParameterTypes()[0] + " tags:" + convertTags(tags));
        if (!verifyClzAndTags(m.method.getParameterTypes()[0], tags)) {
            System.out.println(TAG + "verify Parameter failed:"
                    + m.method.toString() + " paramaterClz:"
                    + m.method.getParameterTypes()[0]);
            return false;
        }

        tags = getTags(api, "retTag");
        System.out.println(TAG + "verify Result, clz:"
                + m.method.getReturnType() + " tags:" + convertTags(tags));
        if (!verifyClzAndTags(m.method.getReturnType(), tags)) {
            System.out.println(TAG + "verify return failed:"
                    + m.method.toString() + " returnClz:"
                    + m.method.getReturnType());
            return false;
        }

        return true;
    }

    /**
     * Reads the named annotation element as an array of enum constants and maps each constant's
     * name to a Tag; an absent element or annotation gives an empty list.
     */
    private List<Tag> getTags(DexAnnotationNode api, String name) {
        List<Tag> ret = new ArrayList<Tag>();
        if (api == null || api.items == null) {
            return ret;
        }
        for (Item item : api.items) {
            if (item.name.equals(name)) {
                for (Object obj : ((Object[]) item.value)) {
                    Field field = (Field) obj;
                    ret.add(Tag.valueOf(field.getName()));
                }
            }
        }
        return ret;
    }

    /**
     * Unlike the overload above, takes tags from every array-valued element, whatever its name.
     */
    private List<Tag> getTags(DexAnnotationNode annNode) {
        List<Tag> tags = new ArrayList<Tag>();
        if (annNode == null || annNode.items == null) {
            return tags;
        }
        for (Item item : annNode.items) {
            if (item.value instanceof Object[]) {
                for (Object obj : (Object[]) item.value) {
                    Field field = (Field) obj;
                    tags.add(Tag.valueOf(field.getName()));
                }
            }
        }
        return tags;
    }

    private boolean verifyField(String clzName, Class<?> tag) {
        if (clzName.equals(DexAnnotationHelper.toInternalSig(tag))) {
            return true;
        }
        DexClassNode clz = clzs.get(clzName);
        if (tag == String.class || tag.isPrimitive()) {
            return false;
        }
        for (java.lang.reflect.Field f : tag.getDeclaredFields()) {
            if ((f.getModifiers() & Modifier.STATIC) != 0) {
                continue;
            }
            try {

                DexFieldNode f2 = getDeclaredField(clz, f.getName());

                if (f2 == null) {
                    System.out.println(TAG + "verifyAccept failed: f2 is null"
                            + ", while f1:" + f.toString());
                    return false;
                }
                if (!verifyField(f2.field.getType(), f.getType())) {
                    System.out.println(TAG + "verifyAccept failed: f2 type:"
                            + f2.field + ", while" + " f1 type:" + f.toString());
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;
    }

    /**
     * Very simplified version of getDeclaredField, just return null when
     * cannot find f in fields.
     */
    private DexFieldNode getDeclaredField(DexClassNode clz, String name) {
        if (clz.fields != null) {
            for (DexFieldNode dfn : clz.fields) {
                if (dfn.field.getName().equals(name)) {
                    return dfn;
                }
            }
        }
        return null;
    }

    /**
     * Each tag is followed by ", ", including the last; null or empty input gives "".
     */
    private static String convertTags(List<Tag> fieldTagsValue) {
        if (fieldTagsValue == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Tag tag : fieldTagsValue) {
            sb.append(tag.toString()).append(", ");
        }
        return sb.toString();
    }

    /**
     * Every tag must match before any field is walked. Types not in the dex pass once their tags
     * do, and so do classes already in walked, which ends the recursion on self-referencing types.
     * Example: for class A with an instance field of type A, the nested call finds A in walked and
     * returns true.
     */
    private boolean verifyClzAndTags(String clzName, List<Tag> tags) {
        if (tags.size() > 0) {
            for (Tag tag : tags) {
                if (!verifyField(clzName, tag.getType())) {
                    return false;
                }
            }
        }
        DexClassNode clz = clzs.get(clzName);
        if (clz == null) {
            return true;
        }
        if (clz.fields == null || !walked.add(clzName)) {
            return true;
        }
        for (DexFieldNode f : clz.fields) {
            // Static fields are skipped, as in verifyField.
            if ((f.access & Modifier.STATIC) != 0) {
                continue;
            }

            DexAnnotationNode fieldTags = DexAnnotationHelper.getAnnotation(f.anns, Tags.class);

            List<Tag> fieldTagsValue = getTags(fieldTags);

            // FIXME: verify array and list!
            if (f.field.getType().contains("[")) {
                System.out
                        .println(TAG + "unsupported type: array[] at" + f.field.toString());
                return false;
            }

            // For List and Set fields, the element type is the third value of the field's dalvik
            // Signature annotation, and the field's tags are checked against that type instead of
            // the collection.
            if (f.field.getType().equals("Ljava/util/List;") || f.field.getType().equals("Ljava/util/Set;")) {
            	DexAnnotationNode ann = DexAnnotationHelper.getAnnotation(f.anns, "Ldalvik/annotation/Signature;");
            	Object[] values = (Object[]) (ann.items.get(0).value);
            	String genericType = (String) values[2];
                if (!verifyClzAndTags(genericType, fieldTagsValue)) {
                    System.out.println(TAG + "failed in field:" + f.field.getName() + " tags:" + convertTags(fieldTagsValue));
                    return false;
                }
            } else {           
                // Other fields are checked against their declared type with the tags from their
                // @Tags annotation.
                if (!verifyClzAndTags(f.field.getType(), fieldTagsValue)) {
                    System.out.println(TAG + "failed in field:" + f.field.getName() + " tags:" + convertTags(fieldTagsValue));
                    return false;
                }
            }
        }
        return true;
    }
}
