/*
 * Serializable holder whose only state is a nullable id, null until setId is called.
 */
package kd.fi.bd.accsyscache;

import java.io.Serializable;

/**
 * 核算体系业务核算组织缓存模型，以核算体系 id 为缓存键
 */
public class AccSysBizOrgModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
