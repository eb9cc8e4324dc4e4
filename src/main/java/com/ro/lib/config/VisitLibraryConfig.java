/*
 * Wires the data source into the Hibernate entity manager factory, and that factory into the JPA
 * transaction manager, so the beans start in that order. Component scanning, Spring Data
 * repositories and transactional proxies cover every package under com.ro.lib.
 */
package com.ro.lib.config;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The library's Spring configuration: its services and engines, its repositories, and Hibernate
 * on MariaDB as set in visit-lib.properties. Hibernate creates and updates the tables, and lazy
 * collections of loaded visits load outside a transaction.
 */
@Configuration
@ComponentScan("com.ro.lib")
@EnableJpaRepositories("com.ro.lib")
@EnableTransactionManagement
@PropertySource("classpath:visit-lib.properties")
public class VisitLibraryConfig {

    /**
     * Hands out a new JDBC connection on each request, built from db.url, db.user and db.password.
     */
    @Bean
    public DataSource dataSource(@Value("${db.url}") String url, @Value("${db.user}") String user,
            @Value("${db.password}") String password) {
        return new DriverManagerDataSource(url, user, password);
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        Properties properties = new Properties();
        // SchemaDialect makes Hibernate write schema-qualified names such as commondb.person and
        // run create schema if not exists.
        properties.setProperty("hibernate.dialect", "com.ro.lib.data.SchemaDialect");
        // update adds missing tables and columns at startup; it does not drop or retype existing
        // ones.
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        properties.setProperty("javax.persistence.create-database-schemas", "true");
        properties.setProperty("hibernate.enable_lazy_load_no_trans", "true");
        // Jadira maps Joda types such as LocalDateTime and LocalDate without a @Type on each
        // field; both zones are the JVM's, so values are written and read back unshifted.
        properties.setProperty("jadira.usertype.autoRegisterUserTypes", "true");
        properties.setProperty("jadira.usertype.databaseZone", "jvm");
        properties.setProperty("jadira.usertype.javaZone", "jvm");
        // Envers audit tables go into the visitdb schema.
        properties.setProperty("org.hibernate.envers.default_schema", "visitdb");
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        // Finds every @Entity under com.ro.lib without a persistence.xml.
        factory.setPackagesToScan("com.ro.lib");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        factory.setJpaProperties(properties);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }
}
