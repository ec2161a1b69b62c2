/*
 * Extends the basic service contract with counting and listing by an example entity, with optional
 * like matching, sort conditions and an offset-and-length page.
 */
package cn.com.fenvabex.jee.service;

import cn.com.fenvabex.jee.order.OrderProperties;

import java.io.Serializable;
import java.util.List;

/**
 * 常用查询服务
 */
public interface BaseSearchService<T,ID extends Serializable> extends BaseService<T,ID>
{
	Long count(T example,boolean Like);
	List<T> find(T example,OrderProperties orderProperties,boolean Like);
	List<T> find(T example,OrderProperties orderProperties,boolean Like,int offset,int length);
}
