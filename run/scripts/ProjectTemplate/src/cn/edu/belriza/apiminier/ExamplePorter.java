package cn.edu.belriza.apiminier;

import cn.edu.belriza.apiminier.semantics.API;
import cn.edu.belriza.apiminier.semantics.Description;
import cn.edu.belriza.apiminier.semantics.tag.APITag;
import cn.edu.belriza.apiminier.semantics.tag.Tag;

/**
 * The porter a new project starts from: each @API method takes one String and answers a String.
 */
@Description("Example porter")
public class ExamplePorter {
	@Description("Echoes the phone number it is given")
	@API(value = APITag.PrettyPrint, paramTag = Tag.Phone, retTag = Tag.Phone, paramExample = "13900000000")
	public static String echo(String phone) {
		return "phone:" + phone;
	}
}
