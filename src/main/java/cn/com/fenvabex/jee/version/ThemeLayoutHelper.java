/*
 * Keeps one lazily built, shared list of theme entries and looks up a theme's name by its id.
 */
package cn.com.fenvabex.jee.version;

import cn.com.fenvabex.jee.entity.NameValueBean;

import java.util.ArrayList;
import java.util.List;

public class ThemeLayoutHelper {
	
	private static List<NameValueBean> themes=null;
	
	/**
	 * Synchronized so that concurrent first calls build the list only once; every caller then gets
	 * this same list instance.
	 */
	public static synchronized List<NameValueBean> getThemes(){
		if(themes==null){
			themes=new ArrayList<NameValueBean>();
			themes.add(new NameValueBean("默认主题","green"));
		}
		
		return themes;
	}
	
	
	public static String getThemeName(String themeId){
		if(themeId!=null){
			for (NameValueBean theme : getThemes()) {
				if(themeId.equals(theme.getId())){
					return theme.getName();					
				}
			}			
		}
		// Reached for a null id or when no entry's id matches.
		return "";
	}
	
	
}
