package com.ro.lib.data;

import org.hibernate.dialect.MariaDB53Dialect;
import org.hibernate.engine.jdbc.env.spi.NameQualifierSupport;

/**
 * MariaDB dialect that qualifies tables by schema (visitdb.visit, contentdb.place, ...) and
 * lets Hibernate create those schemas.
 */
public class SchemaDialect extends MariaDB53Dialect {

    @Override
    public NameQualifierSupport getNameQualifierSupport() {
        return NameQualifierSupport.SCHEMA;
    }

    @Override
    public boolean canCreateSchema() {
        return true;
    }

    @Override
    public String[] getCreateSchemaCommand(String schemaName) {
        // "if not exists" lets update mode run at every startup against schemas that already
        // exist.
        return new String[] {"create schema if not exists " + schemaName};
    }
}
