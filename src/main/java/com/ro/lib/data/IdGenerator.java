package com.ro.lib.data;

import com.ro.lib.util.IdUtils;

import java.io.Serializable;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Keeps an id that the code already set on the entity (see IdUtils.newID()) and otherwise
 * draws a new one from IdUtils.
 */
public class IdGenerator implements IdentifierGenerator {

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        Serializable id = session.getEntityPersister(null, object).getIdentifier(object, session);
        // Zero is the unset value of a primitive long id, so it counts as no id.
        if (id instanceof Number && ((Number) id).longValue() != 0) {
            return id;
        }
        // Per IdUtils, this is unique only within this process.
        return IdUtils.newID();
    }
}
