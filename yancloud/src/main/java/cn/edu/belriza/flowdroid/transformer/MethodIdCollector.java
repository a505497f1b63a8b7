/*
 * Gathers into one ConstPool the signature of every method declared in, or invoked from, the
 * visited classes. The pool holds a single MethodIdItem per signature. initID then numbers those
 * items in the iteration order of the pool's method map. compareIndex checks another item list
 * against those numbers and prints each mismatch without stopping.
 */
package cn.edu.belriza.flowdroid.transformer;

import com.googlecode.d2j.Method;
import com.googlecode.d2j.dex.writer.item.BaseItem;
import com.googlecode.d2j.dex.writer.item.ConstPool;
import com.googlecode.d2j.dex.writer.item.MethodIdItem;
import com.googlecode.d2j.reader.Op;
import com.googlecode.d2j.visitors.DexClassVisitor;
import com.googlecode.d2j.visitors.DexCodeVisitor;
import com.googlecode.d2j.visitors.DexMethodVisitor;

import java.util.Collection;
import java.util.List;

public class MethodIdCollector  extends DexClassVisitor{
	/**
	 * Public so callers can read the pooled items; their indices mean something only after initID.
	 */
	public final ConstPool cp = new ConstPool();
	
	

	MethodIdCollector(){
		
	}
	
	public int getID(Method method){ 
		return cp.uniqMethod(method).index;
	}
	
	public void initID(){
		Collection<MethodIdItem> vals  = cp.methods.values();
		int index = 0;
		for(MethodIdItem method:vals){
			method.index = index;
			index++;
		}
		System.out.println("===MethodSize:"+index+"====");
	}

   
	@Override
	public DexMethodVisitor visitMethod(int accessFlags, Method method) {
		
        // Declared methods are recorded even when they have no code.
        cp.uniqMethod(method);
		return new DexMethodVisitor(){
			@Override
			public DexCodeVisitor visitCode() {
				return new DexCodeVisitor(){
					@Override
					public void visitMethodStmt(Op op, int[] args, Method invokedMethod) {
						// Only invoke targets are recorded from the code; every other statement is
						// ignored.
						cp.uniqMethod(invokedMethod);
					}
				};
			}
		};
	}

	public void compareIndex(List<BaseItem> items) {
		for(BaseItem item : items ){
			// Every item must be a MethodIdItem, or the cast throws ClassCastException.
			MethodIdItem mid = (MethodIdItem) item;
			MethodIdItem newItem = cp.uniqMethod(mid);
			// A mismatch only prints a line; the loop goes on and nothing is thrown.
			if (newItem.index != mid.index){
				System.out.println("Index in correct!"+newItem.index+" should be "+mid.index);
			}
		}
	}
}
