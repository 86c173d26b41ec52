/*
 * Builds the persistence beans for a context that scans every component under com.company.product:
 * a JDBC data source from the configuration the database management service returns for "0", a
 * Hibernate session factory over it, and a transaction manager over that factory. Each bean method
 * takes the previous bean as its parameter, so Spring creates them in that order.
 * @EnableTransactionManagement lets @Transactional methods run in transactions of that manager.
 */
package com.company.product;

import com.company.product.services.core.dao.DateTimeConverter;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;

import jakarta.persistence.Entity;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.ClassUtils;

/** The program's beans: every component under com.company.product over the master tenant's database, which the updater has brought up to date. */
@Configuration
@ComponentScan("com.company.product")
@EnableTransactionManagement
public class BackendConfiguration {

	@Bean
	public DataSource dataSource(DatabaseManagementService databaseManagementService) {
		// DriverManagerDataSource opens a fresh connection for each getConnection call and keeps
		// no pool.
		DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
		return new DriverManagerDataSource(dc.getJdbcUrl(), dc.getUsername(), dc.getPassword());
	}

	@Bean
	public SessionFactory sessionFactory(DataSource dataSource) {
		// Entities are scanned here: the builder's own package scan registers converters through a method this Hibernate no longer has.
		LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
		// Passing false drops the default @Component filters, so the @Entity filter alone picks
		// the classes.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
		for (BeanDefinition entity : scanner.findCandidateComponents("com.company.product")) {
			// A null class loader makes ClassUtils use its default one. A class that cannot be
			// loaded throws IllegalArgumentException, which fails this bean and the context start.
			builder.addAnnotatedClass(ClassUtils.resolveClassName(entity.getBeanClassName(), null));
		}
		// Registered before buildSessionFactory, which reads the builder's settings when it
		// builds.
		builder.addAttributeConverter(DateTimeConverter.class);
		return builder.buildSessionFactory();
	}

	@Bean
	public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
		// Binds a Hibernate session to each transaction, and getCurrentSession in the services
		// returns that session.
		return new HibernateTransactionManager(sessionFactory);
	}
}
