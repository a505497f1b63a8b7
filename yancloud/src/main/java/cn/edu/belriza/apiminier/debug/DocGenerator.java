package cn.edu.belriza.apiminier.debug;

import cn.edu.belriza.apiminier.semantics.API;
import cn.edu.belriza.apiminier.semantics.AppTags;
import cn.edu.belriza.apiminier.semantics.Description;
import cn.edu.belriza.apiminier.semantics.Tags;
import cn.edu.belriza.apiminier.semantics.tag.APITag;
import cn.edu.belriza.apiminier.semantics.tag.AppTag;
import cn.edu.belriza.apiminier.semantics.tag.Tag;
import cn.edu.belriza.flowdroid.cmd.DexPacker;
import cn.edu.belriza.flowdroid.cmd.GlobalConf;
import cn.edu.belriza.flowdroid.cmd.PhoneHelper;
import cn.edu.belriza.flowdroid.cmd.ProjectGenerator;

import com.google.iasgson.JsonArray;
import com.google.iasgson.JsonObject;
import com.google.iasgson.JsonParser;
import com.googlecode.d2j.DexType;
import com.googlecode.d2j.Field;
import com.googlecode.d2j.node.DexAnnotationNode;
import com.googlecode.d2j.node.DexClassNode;
import com.googlecode.d2j.node.DexFieldNode;
import com.googlecode.d2j.node.DexFileNode;
import com.googlecode.d2j.node.DexMethodNode;
import com.googlecode.d2j.reader.DexFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DocGenerator {
	// the version
	String version;
	/*
	 * The dex class node of Porter
	 */
	DexClassNode porterClz;

	// the classes read from the dex file
	Map<String, DexClassNode> clzs;

	// the list of apis
	Set<String> apiNames;
	// the packConf;
	DexPacker.PackConf packConf;

	// the name of app's process
	String pkgName;

	// phone helper
	PhoneHelper ph;

	// the data classes being printed, so that a field of an enclosing type prints by name
	Set<String> printing = new HashSet<>();

	public DocGenerator(File dexFile, DexPacker.PackConf conf, String ver) {
		// On a read error the exception is only printed, so clzs stays empty, porterClz is null
		// and generate() writes nothing.
		clzs = new HashMap<>();
		try {
			DexFileReader dfr = new DexFileReader(dexFile);
			DexFileNode dfn = new DexFileNode();
			dfr.accept(dfn);
			for (DexClassNode dcn : dfn.clzs) {
				clzs.put(dcn.className, dcn);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Class keys are descriptors, so "a.b.Porter" is looked up as "La/b/Porter;".
		porterClz = clzs.get("L" + conf.porterName.replace(".", "/") + ";");
		apiNames = new HashSet<>();
		packConf = conf;
		version = ver;
		
		TraceStarterConf traceConf = TraceStarterConf.loadDefault();
		pkgName = traceConf.pkgName;
		
		ph = new PhoneHelper(GlobalConf.conf.phoneIp);
	}

	public static void generate(File dexFile, DexPacker.PackConf packConf) {
		Properties prop = ProjectGenerator.getPackageName(packConf.apkPath);
		String version = prop.getProperty("versionName");
		DocGenerator g = new DocGenerator(dexFile, packConf, version);
		// Output goes to ./generatedlib/<packageName>_<versionName>.md and overwrites any earlier
		// file.
		File file = new File("./generatedlib/", packConf.packageName + "_"
				+ version + ".md");
		try (PrintStream out = new PrintStream(new FileOutputStream(file, false))) {
			g.generate(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void generate(PrintStream out) {
		// Without the Porter class no header is written either.
		if (porterClz == null)
			return;
		// print basic information
		out.println("================Document===============");
		out.println(packConf.packageName + " " + version + " md5:"
				+ packConf.apkMd5);
		// print app tags
		DexAnnotationNode node = DexAnnotationHelper.getAnnotation(
				porterClz.anns, AppTags.class);
		if (node != null)
			printAppTags(node, out);
		// print description
		node = DexAnnotationHelper.getAnnotation(porterClz.anns,
				Description.class);
		if (node != null)
			printDescription(node, out, "");

		// print methods
		out.println("\n===============AppAPI================");
		for (DexMethodNode m : porterClz.methods) {
			printMethod(m, out);
		}

		out.println("\n===============DeepLinkAPI================");
		// print the deep links declared in Constants
		DexClassNode clz = clzs.get("Lcn/edu/belriza/apiminier/Constants;");
		for (DexFieldNode dfn : clz.fields) {
			if (dfn.field.getName().contains("deeplinks")) {
				generateDeepLinkDoc(dfn, out);
			}
		}
	}

	private void generateDeepLinkDoc(DexFieldNode dfn, PrintStream out) {
		// The constant must hold a JSON array of objects; a field with no constant value is
		// skipped.
		String obj = (String) dfn.cst;
		JsonParser parser = new JsonParser();
		if (obj == null)
			return;
		JsonArray je = (JsonArray) parser.parse(obj);
		for (int i = 0; i < je.size(); ++i) {
			JsonObject jo = (JsonObject) je.get(i);
			printDeepLinkMethod(jo, out);
		}
	}

	private void printDeepLinkMethod(JsonObject jo, PrintStream out) {
		out.println("LinkType:\t" + jo.get("type").getAsString());
		out.println("Parameter:\n{");
		String params = null;
		if (jo.has("deep_link")) {
			// deep_link is serialized back to JSON text, while app_url is read as a plain string;
			// both are only scanned for placeholders.
			params = jo.get("deep_link").toString();
		} else {
			params = jo.get("app_url").getAsString();
		}

		if (params != null) {
			boolean isFirst = true;
			for (int i = 0; i < params.length(); ++i) {
				// Each '$' opens a placeholder whose name runs from two chars after it to the next
				// '}', e.g. "a=${id}&b=${name}" prints "\tid:\"?\"" and "\tname:\"?\"" separated
				// by ",\n".
				if (params.charAt(i) == '$') {
					int j = i;
					for (; j < params.length() && params.charAt(j) != '}'; j++)
						;

					if (isFirst) {
						isFirst = false;
					} else {
						out.print(",\n");
					}

					out.print("\t" + params.substring(i + 2, j) + ":\"?\"");
				}
			}
		}
		out.println("\n}\n======================================");
	}

	
	private void printDescription(DexAnnotationNode node, PrintStream out,
			String tab) {
		Object val = DexAnnotationHelper.getItem(node.items, "value");
		out.println(tab + "Description:");
		out.println(tab+"  " + val);
	}

	/*
	 * Print the app tags of @p node to @p out
	 */
	private void printAppTags(DexAnnotationNode node, PrintStream out) {
		Object[] tags = (Object[]) DexAnnotationHelper.getItem(node.items,
				"value");
		out.print("AppTags: ");
		if (tags != null) {
			for (Object obj : tags) {
				Field field = (Field) obj;
				// Each value's name must match an AppTag constant or valueOf throws.
				AppTag temp = AppTag.valueOf(field.getName());
				out.print(temp);
				out.print(" ");
			}
		}
		out.println("");
	}

	/*
	 * print the annotation to @p out
	 */
	private void printMethod(DexMethodNode m, PrintStream out) {
		DexAnnotationNode node = DexAnnotationHelper.getAnnotation(m.anns,
				API.class);
		if (node == null) {
			// Only static String(String) methods without @API are still listed, all other
			// unannotated methods are skipped.
			if((m.access & Modifier.STATIC) != 0){
				// return string and parameter string
				if(m.method.getReturnType().equals("Ljava/lang/String;") && m.method.getParameterTypes().length == 1 && m.method.getParameterTypes()[0].equals("Ljava/lang/String;")){
					out.println("DataType:  " + m.method.getName());
					out.println("Parameter: String\nReturn: String");
					out.println("======================================");
				}
			}
			return;
		}
		out.println("DataType:  " + m.method.getName());
		Object apiTags = DexAnnotationHelper.getItem(node.items, "value");
		if (apiTags != null) {
			printAPITags(apiTags, out);
		}
		
		DexAnnotationNode desp = DexAnnotationHelper.getAnnotation(m.anns, Description.class);
		if (desp != null) {
			printDescription(desp, out, "");
		}

		//print parameters
		out.print("Parameter: ");
		Object obj = DexAnnotationHelper.getItem(node.items, "paramTag");
		if (obj != null) {
			out.print("@Tag(");
			printTag(obj, out, "  ");
			out.print(")");
		}
		out.println();
		obj = DexAnnotationHelper.getItem(node.items, "paramType");
		if (obj != null) {
			printDexType(((DexType)obj).desc, out, "");
		}
		
		// Index 0 is read unconditionally, so every @API method needs at least one parameter.
		String paramType = m.method.getParameterTypes()[0];
		if(!paramType.equals("Ljava/lang/String;") && clzs.containsKey(paramType)){
			printDexType(paramType, out, "");
		}
		
		out.println("Parameter Example:");
		String input = (String) DexAnnotationHelper.getItem(node.items, "paramExample");
		out.println(input);
		
		
		out.print("Return: ");
		
		obj = DexAnnotationHelper.getItem(node.items, "retTag");
		if (obj != null) {
			out.print("@Tag(");
			printTag(obj, out, "  ");
			out.print(")");
		}
		out.println();
		
		obj = DexAnnotationHelper.getItem(node.items, "retType");
		if (obj != null) {
			printDexType(((DexType)obj).desc, out, "");
		}
		String retType = m.method.getReturnType();
		if(!retType.equals("Ljava/lang/String;") && clzs.containsKey(retType)){
			printDexType(retType, out, "");
		}
		
		out.println("Return Example:");
		// The return example comes from ph.forward with the process name, method name and
		// parameter example, so the device at GlobalConf's phoneIp must answer for each API.
		String result = ph.forward(pkgName, m.method.getName(), input);
		out.println(result);
		
	out.println("======================================");
	}
	
	
	/*
	 * Print the DexType def.
	 */
	private void printDexType(String type, PrintStream out, String tab) {
		DexClassNode dcn = clzs.get(type);
		if (dcn == null) {
			// Unknown types are reported on stdout, not in the document, and print no block.
			System.out.println("Can't find:" + (type));
			return;
		}
		// print comments
		DexAnnotationNode descAnn = DexAnnotationHelper.getAnnotation(
				dcn.anns, Description.class);
		if (descAnn != null) {
			Object val = DexAnnotationHelper.getItem(descAnn.items, "value");
			out.print(tab+"//");
			out.println(val);
		}
		
		// print the Tag if necessary
		DexAnnotationNode tagsAnn = DexAnnotationHelper.getAnnotation(dcn.anns, Tags.class);
		if (tagsAnn != null) {
			out.print(tab+"@Tag(");
			Object tags = DexAnnotationHelper.getItem(tagsAnn.items, "value");
			printTag(tags, out, "");
			out.println(")");
		}
		
		out.println(tab+"{");
		
		// print fields
		printing.add(type);
		for (DexFieldNode dfn : dcn.fields) {
			// Fields whose type is a known class recurse into printDexType, each level indented
			// two more spaces, unless that class is already being printed.
			printField(dfn, out, tab+"  ");
		}
		printing.remove(type);

		out.print(tab+"}\n");
	}

	/*
	 * Print the DexFieldNode def.
	 */
	private void printField(DexFieldNode dfn, PrintStream out, String tab) {
		// get the tag if necessary
		DexAnnotationNode tagsAnn = DexAnnotationHelper.getAnnotation(dfn.anns, Tags.class);
		if (tagsAnn != null) {
			out.print(tab);
			Object obj = DexAnnotationHelper.getItem(tagsAnn.items, "value");
			out.print("@Tag(");
			printTag(obj, out, "");
			out.print(")\n");
		}
		
		// print field name
		out.print(tab);
		out.print(dfn.field.getName());
		out.print(" : ");
		
		String type = dfn.field.getType();
		// print field type
		if(type.equals("Ljava/util/List;") || type.equals("Ljava/util/Set;")){
			type = DexAnnotationHelper.getGenericType(dfn.anns);
			out.println("[");
			if(clzs.containsKey(type) && !printing.contains(type))
				printDexType(type, out, tab+"  ");
			out.println(tab+"]");
		}else
		if (clzs.containsKey(dfn.field.getType()) && !printing.contains(dfn.field.getType())) {
			printDexType(dfn.field.getType(), out, tab+"  ");
		} else {
			// Remaining types, and classes already being printed, print by name.
			out.println(DexAnnotationHelper.toDisplaySig(dfn.field.getType()));
		}
	}

	/*
	 * print tag to out.
	 */
	private void printTag(Object obj, PrintStream out, String tab) {
		Object[] tags = (Object[]) obj;
		boolean isFirst = true;
		if (tags != null) {
			for (Object tag : tags) {
				Field field = (Field) tag;
				// Annotation enum values are stored as Field references; the field name must match
				// a Tag constant or valueOf throws.
				Tag temp = Tag.valueOf(field.getName());
				if(!isFirst){
					out.print(", ");
				}else{
					isFirst = false;
				}
					
				out.print(temp);
			}
		}
	}

	/*
	 * print the APITags to @p out
	 */
	private void printAPITags(Object apiTags, PrintStream out) {
		out.print("APITags: ");
		Object[] tags = (Object[]) apiTags;
		if (tags != null) {
			for (Object obj : tags) {
				Field field = (Field) obj;
				APITag tag = APITag.valueOf(field.getName());
				out.print(tag);
				// Every tag, including the last, is followed by ", ".
				out.print(", ");
			}
		}
		out.println();
	}
}
