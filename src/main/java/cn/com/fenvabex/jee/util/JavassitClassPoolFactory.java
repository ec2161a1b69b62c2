/*
 * Returns Javassist's default class pool, inserting this class's class path into it on the first
 * call so that classes visible to this class's loader can be found.
 */
package cn.com.fenvabex.jee.util;

import javassist.ClassClassPath;
import javassist.ClassPool;

public class JavassitClassPoolFactory {

	private static boolean hasAddPath = false;
	public static ClassPool getDefault()
	{
		ClassPool pool = ClassPool.getDefault();
		if(!hasAddPath){
			ClassClassPath path = new ClassClassPath(JavassitClassPoolFactory.class);
			pool.insertClassPath(path);
			hasAddPath = true;
		}
		return pool;
	}
}
