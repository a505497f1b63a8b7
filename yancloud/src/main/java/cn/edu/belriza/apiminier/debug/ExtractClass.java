package cn.edu.belriza.apiminier.debug;

import java.io.FileInputStream;
import java.util.Scanner;

public class ExtractClass {
	public static void main(String[] args){
		try {
			String file = "./conf/purge.conf";
			Scanner sc = new Scanner(new FileInputStream(file));
			while(sc.hasNextLine()){
				String line = sc.nextLine();
				// Field access lines are dropped; only method lines yield a class.
				if(line.contains("ReadField") || line.contains("WriteField"))
					continue;
				// The three replacements turn "X a.b.C.m(I) duration:5" into "a.b.C": drop the
				// duration, then the method part, then everything up to the last space.
				line = line.replaceAll(" duration:.*$", "");
				line = line.replaceAll("\\.[^.]*\\(.*$", "");
				line = line.replaceAll(".* ", "");
				System.out.println(line);
			}
			sc.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
