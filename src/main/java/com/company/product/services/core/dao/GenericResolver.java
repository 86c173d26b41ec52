/*
 * Two paths share the transaction manager: read, readAndReturn, write and writeInNew run a closure
 * through a TransactionTemplate set up per call, while the single-call methods go through session,
 * which uses the session bound to an active transaction or opens a short one of its own. Queries
 * are HQL strings built from the class name and caller-given property names, with values bound as
 * parameters. Entities returned by a lone call outside a closure are detached once that short
 * transaction commits.
 */
package com.company.product.services.core.dao;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.closure.ExecuteParamClosure;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Generic data access over the Hibernate session factory. Each call joins the running transaction
 * or, without one, runs in its own; read and write run a closure inside one transaction.
 */
@Component
public class GenericResolver {
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * Wraps a query's rows so getList returns them as one object.
	 */
	@Getter
	@AllArgsConstructor
	public static class ListResult<T> {
		private final List<T> list;
	}

	/**
	 * Carries a checked exception out of the transaction callback, which cannot throw one, so
	 * inTransaction can unwrap and rethrow it.
	 */
	private static class ClosureException extends RuntimeException {
		ClosureException(Exception cause) {
			super(cause);
		}
	}

	/**
	 * Read-only, and joins an outer transaction when one is active.
	 */
	public void read(ExecuteClosure closure) throws Exception {
		inTransaction(true, TransactionDefinition.PROPAGATION_REQUIRED, toReturning(closure));
	}

	public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
		return inTransaction(true, TransactionDefinition.PROPAGATION_REQUIRED, closure);
	}

	public void write(ExecuteClosure closure) throws Exception {
		inTransaction(false, TransactionDefinition.PROPAGATION_REQUIRED, toReturning(closure));
	}

	/**
	 * Suspends any outer transaction and commits on its own, so these writes stay even if the
	 * outer one rolls back.
	 */
	public void writeInNew(ExecuteClosure closure) throws Exception {
		inTransaction(false, TransactionDefinition.PROPAGATION_REQUIRES_NEW, toReturning(closure));
	}

	/**
	 * Lets the void entry points share inTransaction; the result is always null.
	 */
	private static ExecuteAndReturnClosure toReturning(ExecuteClosure closure) {
		return new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				closure.execute();
				return null;
			}
		};
	}

	private <T> T inTransaction(boolean readOnly, int propagation, ExecuteAndReturnClosure closure) throws Exception {
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setReadOnly(readOnly);
		template.setPropagationBehavior(propagation);
		try {
			// A runtime exception propagates unchanged; a checked one is wrapped, and either way
			// the template rolls the transaction back before it leaves.
			return template.execute(status -> {
				try {
					return closure.<T>execute();
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new ClosureException(e);
				}
			});
		} catch (ClosureException e) {
			// Only checked exceptions are wrapped above, so the cause is always an Exception and
			// the cast holds.
			throw (Exception) e.getCause();
		}
	}

	/**
	 * Inside an active transaction the work uses the bound current session; otherwise it runs in a
	 * fresh transaction, so a lone call commits at once.
	 */
	private <T> T session(Function<Session, T> work) {
		if (TransactionSynchronizationManager.isActualTransactionActive()) {
			return work.apply(sessionFactory.getCurrentSession());
		}
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		return template.execute(status -> work.apply(sessionFactory.getCurrentSession()));
	}

	/**
	 * save and reattach read a null result as an entity that has no id yet.
	 */
	private Object idOf(Object entity) {
		return sessionFactory.getPersistenceUnitUtil().getIdentifier(entity);
	}

	/**
	 * Metamodel.entity throws IllegalArgumentException for a class that is not a mapped entity,
	 * which becomes false here.
	 */
	private boolean isEntity(Class<?> type) {
		try {
			sessionFactory.getMetamodel().entity(type);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Mapped entities load through Session.get; other types go through an HQL query on id, whose
	 * uniqueResult throws if several rows match and returns null if none do.
	 */
	public <T> T get(Class<T> type, Object id) {
		return session(s -> isEntity(type) ? s.get(type, id)
				: s.createQuery("from " + type.getName() + " e where e.id = :id", type).setParameter("id", id)
						.uniqueResult());
	}

	public <T> List<T> getAll(Class<T> type) {
		return session(s -> s.createQuery("from " + type.getName(), type).list());
	}

	/**
	 * The Long count is narrowed to int, so counts above Integer.MAX_VALUE wrap.
	 */
	public int getInstanceCount(Class<?> type) {
		return session(s -> s.createQuery("select count(e) from " + type.getName() + " e", Long.class)
				.uniqueResult().intValue());
	}

	/**
	 * Entities whose attribute equals the value, or is in it when the value is a collection. A
	 * restriction joins its association, and the attribute may then start with the alias.
	 */
	public <T> List<T> getMultipleByAttribute(Class<T> type, Restriction restriction, String attribute, Object value) {
		// With alias "repository", attribute "repository.name" and value "x" this builds "select e
		// from T e join e.repository j_repository where j_repository.name = :v"; attribute "name"
		// would give "e.name".
		StringBuilder hql = new StringBuilder("select e from ").append(type.getName()).append(" e");
		String path = "e." + attribute;
		if (restriction != null) {
			String alias = "j_" + restriction.getAlias();
			hql.append(" join e.").append(restriction.getAlias()).append(' ').append(alias);
			// The dot in the check keeps an attribute that merely starts with the alias text, such
			// as "repositoryId", on e.
			if (attribute.startsWith(restriction.getAlias() + ".")) {
				path = alias + attribute.substring(restriction.getAlias().length());
			}
		}
		// A null value becomes "is null" with no parameter bound; a collection becomes "in (:v)".
		hql.append(" where ").append(path).append(value == null ? " is null"
				: value instanceof Collection ? " in (:v)" : " = :v");
		return session(s -> {
			Query<T> query = s.createQuery(hql.toString(), type);
			if (value != null) {
				query.setParameter("v", value);
			}
			return query.list();
		});
	}

	public <T> ListResult<T> getList(Class<T> type, Filter filter) {
		StringBuilder hql = new StringBuilder("from ").append(type.getName()).append(" e");
		List<FilterCriterion> criteria = filter.getCriteria();
		// Criteria a EQ 1 and b GTE 2 give "from T e where e.a = :p0 and e.b >= :p1", and p0 and
		// p1 are bound to 1 and 2 in the same order below.
		for (int i = 0; i < criteria.size(); i++) {
			FilterCriterion criterion = criteria.get(i);
			hql.append(i == 0 ? " where " : " and ").append("e.").append(criterion.getProperty()).append(' ')
					.append(criterion.getType().getOperator()).append(" :p").append(i);
		}
		return session(s -> {
			Query<T> query = s.createQuery(hql.toString(), type);
			for (int i = 0; i < criteria.size(); i++) {
				query.setParameter("p" + i, criteria.get(i).getValue());
			}
			return new ListResult<>(query.list());
		});
	}

	/**
	 * Opens no session itself, so the proxy must belong to a session still open, such as inside
	 * read or write.
	 */
	public void initialize(Object proxy) {
		Hibernate.initialize(proxy);
	}

	/**
	 * Runs in one write transaction that getAll joins, so changes the closure makes to the managed
	 * entities are flushed at commit, and an exception from the closure rolls all of them back.
	 */
	public <T> void iterateAllWithUpdate(Class<T> type, ExecuteParamClosure<T> closure) throws Exception {
		write(() -> {
			for (T item : getAll(type)) {
				closure.execute(item);
			}
		});
	}

	/**
	 * Persists a new entity and returns it; a detached one is merged and the managed copy returned.
	 */
	public <T> T save(T entity) {
		return session(s -> {
			if (idOf(entity) == null) {
				s.persist(entity);
				return entity;
			}
			// After a merge the passed instance stays detached, so callers must keep using the
			// returned one.
			return s.contains(entity) ? entity : s.merge(entity);
		});
	}

	/**
	 * Takes one entity or a collection; detached ones are merged first because Session.remove
	 * accepts only managed instances.
	 */
	public void remove(Object entities) {
		session(s -> {
			// A null argument throws NullPointerException from List.of.
			for (Object entity : entities instanceof Collection<?> c ? c : List.of(entities)) {
				s.remove(s.contains(entity) ? entity : s.merge(entity));
			}
			return null;
		});
	}

	/**
	 * Returns the instance of the entity that belongs to the current session, loading it by id when
	 * the given one is detached.
	 */
	@SuppressWarnings("unchecked")
	public <T> T reattach(T entity) {
		if (entity == null) {
			return null;
		}
		return session(s -> {
			Object id = idOf(entity);
			// A transient entity, with no id, and one already in this session are returned
			// unchanged.
			if (s.contains(entity) || id == null) {
				return entity;
			}
			// A proxy from a closed session names its class without being initialized.
			Class<?> type = entity instanceof HibernateProxy proxy ? proxy.getHibernateLazyInitializer().getPersistentClass() : entity.getClass();
			// Returns null when no row has that id any more.
			return (T) s.get(type, id);
		});
	}
}
