/*
 * Declares basic per-entity operations keyed by a serializable ID: find, save, delete, count and
 * paged listing with optional sort conditions.
 */
package cn.com.fenvabex.jee.service;

import cn.com.fenvabex.jee.order.OrderProperties;

import java.io.Serializable;
import java.util.List;

/**
 * 默认的业务操作类
 */
public interface BaseService<T,ID extends Serializable>
{
     T findById(ID id);
     T save(T entity);
     void deleteById(ID id);
     Long countAll();
     List<T> listAll(int start, int size);
     List<T> listAll(int start, int size, OrderProperties orderProperties); 
}
