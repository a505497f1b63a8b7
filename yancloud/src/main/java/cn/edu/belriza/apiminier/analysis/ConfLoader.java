/*
 * Loads two configuration files once into a lazily created singleton: one names classes and
 * methods for side-effect analysis, the other for live-variable analysis. Each usable line becomes
 * either a class descriptor or an owner-plus-method key, and the in* queries test a Method or a
 * class name against these sets. Class names are stored in dex descriptor form, so queries must
 * pass owners such as "Lcom/x/Y;".
 */
package cn.edu.belriza.apiminier.analysis;

import com.googlecode.d2j.Method;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class ConfLoader {

	/**
	 * Paths are relative to the process working directory and are read only when the instance is
	 * constructed.
	 */
	public static String seConfPath = "./conf/sideeffect.conf";
	public static String lvConfPath = "./conf/livevariable.conf";
	private Set<String> SEAClass;
	private Set<String> SEACMethod;
	public Set<String> LVAClass;
	public Set<String> LVAMethod;
	public static ConfLoader instance = null;

	/**
	 * The first call constructs the instance, which reads both files; later calls return the same
	 * object.
	 */
	public static ConfLoader getInstance() {
		if (instance == null)
			instance = new ConfLoader();
		return instance;
	}

	private ConfLoader() {
		initSEAClass();
		initLVAClass();
	}

	/* load conf about side effect analysis */
	private void initSEAClass() {
		SEAClass = new HashSet<>();
		SEACMethod = new HashSet<>();
		initClassAndMethod(seConfPath, SEAClass, SEACMethod);
		System.out.println("[ConfLoader] SEClass, size:" + SEAClass.size() + " CMethod:" + SEACMethod.size());
		
		for(String s: SEAClass)
			System.out.println("[ConfLoader] sec:"+s);
		for(String s:SEACMethod)
			System.out.println("[ConfLoader] sec+m:"+s);
		
	}

	/* load conf about live variable analysis */
	private void initLVAClass() {
		LVAClass = new HashSet<>();
		LVAMethod = new HashSet<>();
		initClassAndMethod(lvConfPath, LVAClass, LVAMethod);
		for(String s: LVAClass)
			System.out.println("[ConfLoader] lc:"+s);
		for(String s:LVAMethod)
			System.out.println("[ConfLoader] lc+m:"+s);
		
	}

	/**
	 * Reads the file line by line into the two sets; a missing or unreadable file is only printed,
	 * leaving the sets empty or partly filled.
	 */
	private void initClassAndMethod(String path, Set<String> clzSet, Set<String> methodSet) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path);
			Scanner scanner = new Scanner(fin);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// A line containing '#' anywhere, not just at the start, is skipped, as is an
				// empty line.
				if (line.contains("#") || line.length() < 1)
					continue;
				/* load method info */
				String method = line.replaceAll(".*method: .", "");
				method = method.replaceAll("[\\s].*", "");
				if (line.contains("method:") && method != null && method.length() > 0) {
					line = format(line);
					methodSet.add(line + "." + method);
				} else {
					line = format(line);
					clzSet.add(line);
				}
			}
			scanner.close();
			fin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String format(String line) {
		// Drops any method part and all whitespace, turns dots into slashes and adds the L prefix
		// and ; suffix, so "com.x.Y" becomes "Lcom/x/Y;".
		line = line.replaceAll("method:.*$", "").replaceAll("[\\s]", "");
		line = line.replaceAll("\\.", "/");
		if (!line.startsWith("L"))
			line = "L" + line;
		if (!line.endsWith(";"))
			line = line + ";";
		return line;
	}

	/**
	 * Adds to ret each class that DexContainer.usedChain maps a class already in ret to.
	 */
	private static void expandSideEffect(HashSet<String> ret) {
		Set<String> toAppend = new HashSet<>();
		Set<String> subAppend = new HashSet<>();
		/* get clz referenced by sideeffect clz */
		for (String s : ret)
			toAppend.addAll(DexContainer.usedChain.get(s));
		for (String current : toAppend) {
			if (!ret.contains(current)) {
				ret.add(current);
				subAppend.addAll(DexContainer.usedChain.get(current));
			}
		}
		/* get clz referenced by sub clz */
		toAppend.clear();
		for (String current : subAppend) {
			if (!ret.contains(current))
				toAppend.add(current);
		}
	}

	/**
	 * True when the owner descriptor is listed as a whole class, or when "owner.name" is listed,
	 * so one entry covers every overload of that name.
	 */
	public boolean inLiveVariableSet(Method method) {
		if (LVAClass.contains(method.getOwner())) {
			return true;
		}
		if (LVAMethod.contains(method.getOwner() + "." + method.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the owner.name key, then the whole class, then the full method.toString() form,
	 * returning on the first match.
	 */
	public boolean inSEAMethod(Method method) {
		/* if method is in SEA concern */
		if (SEACMethod.contains(method.getOwner() + "." + method.getName())) {
			return true;
		}
		/* if whole clz is in SEA Concern */
		if (SEAClass.contains(method.getOwner())) {
			return true;
		}
		/* match the full method signature */
		if (SEACMethod.contains(method.toString())) {
			return true;
		}
		return false;
	}

	public boolean inSEAClass(String className) {
		return SEAClass.contains(className);
	}
}
