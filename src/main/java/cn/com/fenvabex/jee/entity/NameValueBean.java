/*
 * A name and an id, set only through the constructor and read back through getters.
 */
package cn.com.fenvabex.jee.entity;

// 名称与值
public class NameValueBean {

	private String name;

	private String id;

	public NameValueBean(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
