/*
 * Shows how the semantics annotations are placed: @AppTags and @Description on the class, @Tags on
 * nested beans and their fields, and @API on static methods whose String or bean inputs and
 * outputs are described by retType, paramType, retTag and paramTag. main then calls two of these
 * methods by name through DorreLioGet.
 */
package cn.edu.belriza.apiminier.semantics;

import cn.edu.belriza.apiminier.semantics.tag.APITag;
import cn.edu.belriza.apiminier.semantics.tag.AppTag;
import cn.edu.belriza.apiminier.semantics.tag.Tag;

import com.dorrelio.android.reflection.get.DorreLioGet;

import java.util.List;

@AppTags(AppTag.TakeOut)
@Description("这是个示例的APIPorter描述")
public class AnnotationExamplePorter {
	public static class Result {
		@Tags({Tag.Phone, Tag.Address})
		String   phone;
		@Tags(Tag.Address)
		String   myAddress;
		List<Address> address;
		@Tags(Tag.Address)
		List<String> adds;
		public Result(String i) {
			// Appending an empty string turns a null argument into the text "null" instead of a
			// null field; address stays null.
			phone = i+"";
			address = null;
		}
	}
	
	@Tags(Tag.GeoCoordinate)
	public static class Address {
		@Tags(Tag.Phone)
		String phone;
		double longitude;
		double latitude;
	}
	
	@Tags(Tag.Phone)
	public static class Request {
		@Tags(Tag.Phone)
		String phone;
		@Tags(Tag.Address)
		String addddddress;
	}
	
	@Description("接口类型1，参数与返回值均为类,@API中的retType与paramType均可不标注Tags")
	@API(value=APITag.PrettyPrint, paramExample="{\"phone\":\"138000000\"}")
	public static Result api(Request req) {
		return new Result(req.phone + "1");
	}
	
	@Description("接口类型2,@API的参数/返回值如果为Json格式，则需指定retType/paramType")
	@API(retType=Result.class, paramType=Request.class)
	public static String convertPhone2Address (String phone) {
		// equals is called on phone, so a null argument throws NullPointerException; any other
		// number returns null.
		if (phone.equals("13900000000")) return "示例大厦 101室";
		return null;
	}
	
	@Description("接口类型2,@API的参数/返回值如果不是Json格式，则需指定retType/paramType\n\t如果需要打标签，则返回值的Tags打在方法上，参数的标签打在参数")
	@API(paramTag=Tag.Phone, retTag=Tag.Phone)
	public static String toGeo (String phone) {
		if (phone.equals("13900000000")) return "示例大厦 101室";
		return null;
	}
	
	public static void main(String[] args) {
		String ip = System.getProperty("dorrelio.ip", "192.168.3.130");
		int port = 1728;
		System.out.println("Port:"+ port);
		DorreLioGet get = new DorreLioGet(ip, port);
		String result = get.get("dafasdf", "convertPhone2Address", "13900000000");
		System.out.println(result);
		result = get.get("dafasdf", "api", "{phone:\"13900000000\"}");
		System.out.println(result);
	}
}
