/*
 * Holds one nullable Long id, read and written through plain accessors.
 */
package cn.com.fenvabex.jee.entity;

// 主键定义
public class IDEntity {

	Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
