/*
 * Collects ORM query filters on a stack. add pushes a new top-level filter, while and/or join a
 * condition onto the most recently pushed one. toArray and toList return the filters in push
 * order, for use as separate query conditions.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import kd.bos.orm.query.QFilter;

// 用于多个筛选条件联合的构建, 类似sql where级联

public class QFBuilder {
	
	private Stack<QFilter> filters = new Stack<QFilter>();
	
	public QFBuilder(){ }
	
	public QFBuilder(String field, String qc, Object val) {
		filters.push(new QFilter(field, qc, val));
	}
	
	public QFBuilder add(String field, String qc, Object val) {
		filters.push(new QFilter(field, qc, val));
		return this;
	}
	
    public QFBuilder add(List<QFilter> ls) {
		// push 到 stack 中不会修改外部实例
		for(QFilter filter: ls){
            filters.push(filter);
        }
		return this;
	}
	
	public QFBuilder add(QFilter f) {
        filters.push(f);
		return this;
	}
	
	/**
	 * On an empty builder this acts as add, so the first condition becomes the base filter instead
	 * of failing.
	 */
	public QFBuilder and(String field, String qc, Object val) {
		if(filters.isEmpty()) {
			add(field, qc, val);
		} else {
            filters.peek().and(new QFilter(field, qc, val));
		}
		return this;
	}
	
	public QFBuilder or(String field, String qc, Object val) {
		if(filters.isEmpty()) {
			add(field, qc, val);
		} else {
            filters.peek().or(new QFilter(field, qc, val));
		}
		return this;
	}
	
	/**
	 * Joins every filter of the other builder onto this builder's top filter. This builder needs
	 * at least one filter, or peek throws EmptyStackException. The same holds for and(QFilter) and
	 * or(QFilter), while and_null and or_null push instead.
	 */
	public QFBuilder or(QFBuilder qfBuilder) {
		for(QFilter qFilter: qfBuilder.toArray()) {
            filters.peek().or(qFilter);
		}
		return this;
	}
	
	public QFBuilder and(QFBuilder qfBuilder) {
		for(QFilter qFilter: qfBuilder.toArray()) {
            filters.peek().and(qFilter);
		}
		return this;
	}

	public QFBuilder and(QFilter f) {
        filters.peek().and(f);
		return this;
	}

    public QFBuilder and_null(QFilter f) {
        if(filters.size() == 0) {
            filters.push(f);
        }else {
            filters.peek().and(f);
        }
        return this;
    }

    public QFBuilder or_null(QFilter f) {
        if(filters.size() == 0) {
            filters.push(f);
        }else {
            filters.peek().or(f);
        }
        return this;
    }

	public QFBuilder or(QFilter f) {
        filters.peek().or(f);
		return this;
	}
	
	public int size() {
		return filters.size();
	}
	
	public void clear() {
		filters.clear();
	}
	
	public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public List<QFilter> toList() {
        return Arrays.asList(toArray());
    }
}
