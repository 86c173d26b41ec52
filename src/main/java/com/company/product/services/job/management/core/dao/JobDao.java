/*
 * Reads and writes job records and their related objects through the current Hibernate session, so
 * every method runs inside whatever transaction the caller has opened. The save-slot methods use
 * native SQL. They tag it with one shared query space and run it in manual flush mode, so they
 * neither flush pending entity changes nor see them. The other methods use HQL, mostly read-only
 * and often cacheable. Many methods take a Job entity and filter child rows by it. Others return
 * aggregate counts or maps built from Object[] projection rows. The only shared state is the
 * injected session factory.
 */
package com.company.product.services.job.management.core.dao;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import liquibase.database.Database;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class JobDao {

    /**
     * Query space shared by the native queries that read or write the {@code Jobs.SaveSlot} column.
     */
    static final String SAVE_SLOT_QUERY_SPACE = "Jobs.SaveSlot";

    /**
     * Every method calls getCurrentSession, so a session must already be bound to the calling
     * context, normally by an active transaction, or Hibernate throws.
     */
    @Autowired
    protected SessionFactory sessionFactory;

    @N
    public String getSaveSlot(Long jobId) {
        // With manual flush mode, pending changes in this session are not written before the query
        // runs. The result therefore reflects the database, not unflushed edits to the same job.
        NativeQuery<?> query = sessionFactory.getCurrentSession()
                .createNativeQuery("SELECT j.SaveSlot AS saveSlot FROM Jobs j WHERE j.Id = :id")
                .addScalar("saveSlot", StandardBasicTypes.STRING)
                .addSynchronizedQuerySpace(SAVE_SLOT_QUERY_SPACE)
                .setHibernateFlushMode(FlushMode.MANUAL) // We don't want to flush anything (e.g. currently updated job)
                .setParameter("id", jobId);
        // Only the first row is read; a row lookup by Id yields at most one when Id is unique.
        List<?> list = query.list();
        return list.isEmpty() ? null : (String) list.get(0);
    }

    /**
     * True only when the row exists and its SaveSlot is non-null. Selecting the id keeps the slot
     * value itself out of the result.
     */
    public boolean hasSaveSlot(Long jobId) {
        NativeQuery<?> query = sessionFactory.getCurrentSession()
                .createNativeQuery("SELECT j.Id AS id FROM Jobs j WHERE j.Id = :id AND j.SaveSlot IS NOT NULL")
                .addScalar("id", StandardBasicTypes.LONG)
                .addSynchronizedQuerySpace(SAVE_SLOT_QUERY_SPACE)
                .setHibernateFlushMode(FlushMode.MANUAL) // We don't want to flush anything (e.g. currently updated job)
                .setParameter("id", jobId);
        return !query.list().isEmpty();
    }

    /**
     * Overwrites SaveSlot unconditionally, including with null. Returns the affected row count: 1
     * for an existing job, 0 for an unknown id.
     */
    public int setSaveSlot(Long jobId, @N String saveSlot) {
        // Hibernate invalidates cached query results by query space after a native executeUpdate.
        // Tagging this statement with SAVE_SLOT_QUERY_SPACE limits that invalidation to this space
        // instead of every cache region.
        return sessionFactory.getCurrentSession()
                .createNativeQuery("UPDATE Jobs SET SaveSlot = :saveSlot WHERE Id = :id")
                .addSynchronizedQuerySpace(SAVE_SLOT_QUERY_SPACE)
                .setHibernateFlushMode(FlushMode.MANUAL) // We don't want to flush anything (e.g. currently updated job)
                .setParameter("saveSlot", saveSlot, StandardBasicTypes.STRING)
                .setParameter("id", jobId)
                .executeUpdate();
    }

    /**
     * Clears only a slot that is set, so the count is 1 when a slot was actually removed and 0
     * when the job had none or does not exist.
     */
    public int clearSaveSlot(Long jobId) {
        return sessionFactory.getCurrentSession()
                .createNativeQuery("UPDATE Jobs SET SaveSlot = NULL WHERE Id = :id AND SaveSlot IS NOT NULL")
                .addSynchronizedQuerySpace(SAVE_SLOT_QUERY_SPACE)
                .setHibernateFlushMode(FlushMode.MANUAL) // We don't want to flush anything (e.g. currently updated job)
                .setParameter("id", jobId)
                .executeUpdate();
    }

    public Job.TYPE getJobType(final Long id) {
        // Projects only the type column, so no Job entity is loaded into the session. An unknown
        // id yields null.
        Query<Job.TYPE> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT type FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);
        List<Job.TYPE> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    public String getJobName(final Long id) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT name FROM Job WHERE id = :id")
                .setParameter("id", id)
                .setReadOnly(true);
        List<String> list = query.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Maps each job that has at least one matching object to just those matching objects. A null
     * name disables the filter. Jobs without objects never appear because of the inner join.
     */
    public Map<Job, List<JobObject>> searchJobsAndJobObjects(@N final String name) {
        Query query;
        if (name == null) {
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj ORDER BY obj.targetName", Object[].class);
        } else {
            // Both sides are upper-cased and the text is wrapped in %, so "vm" becomes "%VM%" and
            // matches "OldVm01". LIKE wildcards inside name are passed through unchanged, so "_"
            // matches any single character.
            query = sessionFactory.getCurrentSession()
                    .createQuery("FROM Job job INNER JOIN job.objects obj WHERE upper(obj.targetName) like :name ORDER BY obj.targetName", Object[].class)
                    .setParameter("name", "%" + name.toUpperCase() + "%");
        }

        // Each row is [Job, JobObject]. The target-name ordering fixes the order inside each list,
        // but not the order of the returned HashMap.
        List<Object[]> rawList = query.list();
        return convertToMapJobAndJobObject(rawList);
    }

    /**
     * Counts job objects with a non-empty targetVid, optionally narrowed by job type and
     * hypervisor type. A null argument drops that filter, so (null, null) counts across all jobs.
     */
    public long getJobObjectWithTargetCount(@N final Job.TYPE jobType, @N final CommonConstants.HvType jobHvType) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(*) FROM JobObject jo WHERE jo.targetVid is not null AND jo.targetVid != ''";
        if (jobType != null) {
            hql += " AND jo.job.type = :jobType";
        }
        if (jobHvType != null) {
            hql += " AND jo.job.hvType = :hvType";
        }
        // Parameters are bound under exactly the conditions that appended them; binding a name
        // absent from the HQL would throw IllegalArgumentException.
        final Query<Long> query = session.createQuery(hql);
        if (jobType != null) {
            query.setParameter("jobType", jobType);
        }
        if (jobHvType != null) {
            query.setParameter("hvType", jobHvType);
        }
        List<Long> result =  query.list();
        // A COUNT without GROUP BY always returns one row, so the 0 branch is reached only if the
        // list comes back empty.
        return result.isEmpty() ? 0 : result.get(0);
    }

    public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCountForHypervisor() {

        // A single grouped query yields one row per (hvType, type) pair. Its result may be served
        // from the query cache.
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT hvType, type, COUNT(*) FROM Job job GROUP BY hvType, type")
                .setReadOnly(true)
                .setCacheable(true);

        List<Object[]> resultList = query.list();

        Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> resultMap = new HashMap<>();

        for (Object[] row : resultList) {
            CommonConstants.HvType hvType = (CommonConstants.HvType) row[0];
            Job.TYPE jobType = (Job.TYPE) row[1];
            // COUNT(*) arrives as a Long; toIntExact throws ArithmeticException instead of
            // wrapping if a count exceeds Integer.MAX_VALUE.
            Integer count = Math.toIntExact((long) row[2]);

            // GROUP BY makes each pair unique, so putIfAbsent stores every count. For example,
            // rows (X, BACKUP, 3) and (X, REPLICA, 1) give {X: {BACKUP: 3, REPLICA: 1}}.
            resultMap.computeIfAbsent(hvType, k -> new HashMap<>());
            resultMap.get(hvType).putIfAbsent(jobType, count);
        }

        return resultMap;
    }

    public Boolean isDataConsistencyCheckApplied() {
        // Counts rows in the Liquibase changelog table whose Id equals the fixed changeset id. A
        // count above zero means that migration has already been recorded.
        String sql = "SELECT COUNT(*) FROM " + Database.databaseChangeLogTableName + " WHERE Id = :id";
        Query query = sessionFactory.getCurrentSession().createNativeQuery(sql);
        query.setParameter("id", "resetCustomStatesForSkipUnusedBlocksFix");
        Object result = query.uniqueResult();
        return ((Number) result).longValue() > 0;
    }

    /**
     * Groups [Job, JobObject] rows by Job using Job's equals and hashCode. Sorting by target name
     * can separate rows of one job, so each row needs a map lookup. Example: rows (A,x), (B,y),
     * (A,z) give {A:[x,z], B:[y]}.
     */
    private Map<Job, List<JobObject>> convertToMapJobAndJobObject(List<Object[]> rawList) {
        Map<Job, List<JobObject>> result = new HashMap<>(5);
        for (Object[] row : rawList) {
            List<JobObject> list = result.get(row[0]);
            if (list == null) {
                result.put((Job) row[0], list = new ArrayList<>(3));
            }
            list.add((JobObject) row[1]);
        }
        return result;
    }

    /**
     * A bulk HQL update writes straight to the database. A Job already loaded in this session
     * keeps its old viewed value until it is refreshed.
     */
    public void updateLastViewed(final Long id, final DateTime timestamp) {
        sessionFactory.getCurrentSession()
                .createQuery("UPDATE Job SET viewed = :timestamp WHERE id = :id")
                .setParameter("id", id)
                .setParameter("timestamp", timestamp)
                .executeUpdate();
    }

    public Long getJobObjectCount(final Job job) {
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Counts the ChildJobObject rows whose parentJob is this job; this is separate from
     * getJobObjectCount, which counts JobObject rows.
     */
    public Long getChildObjectCount(final Job job) {
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    public List<String> getSourceObjectVidsFromChildJobObjects(final Job job) {
        // The query is cacheable, so repeated calls for the same job may be answered from the
        // query cache until Hibernate invalidates it on changes to that table.
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM ChildJobObject co WHERE co.parentJob = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    public List<String> getSourceObjectVidsFromJobObjects(final Job job) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    public List<String> getChildSourceVidsByParentSourceVids(final Job job, final Collection<String> parentSourceVids) {
        // Returns early with an empty list, so no query with an empty IN list is ever built.
        if (parentSourceVids == null || parentSourceVids.isEmpty()) {
            return new ArrayList<>();
        }

        // Not cacheable, unlike its neighbours. Results are ordered by child id ascending, so
        // callers get a stable order for the same data.
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT co.sourceVid FROM ChildJobObject co " +
                        "WHERE co.parentJob = :job AND co.parentJobObject.sourceVid IN (:parentSourceVids)" +
                        " ORDER BY co.id ASC")
                .setParameter("job", job)
                .setParameterList("parentSourceVids", parentSourceVids)
                .setReadOnly(true);
        return query.list();
    }


    /**
     * Lombok generates the getters, equals, hashCode and toString from the two final fields, so
     * two instances with equal vids compare equal.
     */
    @Data
    @RequiredArgsConstructor
    public static class SourceAndTargetVid {
        private final String sourceVid;
        private final String targetVid;
    }

    public List<SourceAndTargetVid> getSourceAndTargetObjectVidsFromJobObjects(final Job job) {
        Query<Object[]> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT sourceVid, targetVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        // Each [sourceVid, targetVid] row becomes one pair, keeping row order; either value may be
        // null.
        return query.list().stream()
                .map(it -> new SourceAndTargetVid((String) it[0], (String) it[1]))
                .collect(Collectors.toList());
    }

    public List<String> getTargetStorageVidsFromJobObjects(final Job job) {
        Query<String> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT targetStorageVid FROM JobObject jo WHERE jo.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }

    /**
     * Orders by id ascending and fetches at most one row; returns null when the job has no
     * objects.
     */
    public JobObject getFirstJobObject(final Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Same as getFirstJobObject but ordered descending, so it returns the object with the highest
     * id.
     */
    public JobObject getLastJobObject(final Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id DESC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobObject> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    public Long getJobContainerCount(final Job job) {
        Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM JobContainer jc WHERE jc.job = :job")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        List<Long> result = query.list();
        return result.isEmpty() ? 0 : result.get(0);
    }

    /**
     * Picks the container with the lowest id, fetching one row at most; returns null when the job
     * has none.
     */
    public JobContainer getFirstJobContainer(final Job job) {
        Query<JobContainer> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobContainer jc WHERE jc.job = :job ORDER BY jc.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true)
                .setMaxResults(1);
        List<JobContainer> result = query.list();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * True only when the jobs' savepoints include a non-null immutableExpired and the latest such
     * value lies after the current time. No matching savepoint, or only past expiries, yields
     * false.
     */
    public boolean hasAnyImmutableBackup(final Long[] jobIdList) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(j.id), MAX(sp.immutableExpired)" +
                "FROM Job j " +
                "LEFT JOIN BackupObject bo ON j.uuid = bo.jobUuid " +
                "LEFT JOIN Savepoint sp ON bo.id = sp.backupObjectSavepointId " +
                "WHERE j.id in ("+ StringUtils.joinWith(", ", jobIdList) +") AND sp.immutableExpired is not null";
        Query<Object[]> query = session.createQuery(hql);
        List<Object[]> result = query.list();
        // COUNT is checked before MAX is read because MAX is null when no rows match, and
        // isAfterNow would then throw NullPointerException.
        boolean hasImmutableRecoveryPoint = !result.isEmpty() && (long) result.get(0)[0] > 0;
        if (hasImmutableRecoveryPoint) {
            DateTime immutableTime = (DateTime) result.get(0)[1];
            return immutableTime.isAfterNow();
        }
        return false;
    }

    /**
     * True when at least one job has an enabled schedule keeping one or more immutable savepoints
     * and an object whose targetStorageVid equals the given repository vid.
     */
    public boolean hasImmutableJobUseRepository(final String repositoryVid) {
        Session session = sessionFactory.getCurrentSession();
        String hql = "SELECT COUNT(j.id) " +
                "FROM Job j " +
                "LEFT JOIN JobScheduleProperties js ON j.id = js.job " +
                "LEFT JOIN JobObject jo ON j.id = jo.job " +
                "WHERE js.keepImmutableSavepointCount > 0 AND js.enabled = :enabled AND jo.targetStorageVid = :targetStorageVid";
        Query<Long> query = session.createQuery(hql)
                .setParameter("enabled", true)
                .setParameter("targetStorageVid", repositoryVid);
        List<Long> result = query.list();
        return !result.isEmpty() && result.get(0) > 0;
    }

    /**
     * Maps every job id to its name from a projection, so no Job entities enter the session.
     */
    public Map<Long, String> getJobNames() {
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT id, name FROM Job")
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<Long, String> result = new HashMap<>();
        for (Object[] info : list) {
            result.put((Long) info[0], (String) info[1]);
        }
        return result;
    }

    /**
     * Keyed by uuid. A job with no type is kept with a null value, so a missing uuid and a
     * typeless job both make get return null; only containsKey tells them apart.
     */
    public Map<String, Job.TYPE> getJobTypes() {
        Query<Object[]> query = sessionFactory.getCurrentSession().createQuery("SELECT uuid, type FROM Job")
                .setCacheable(true)
                .setReadOnly(true);
        List<Object[]> list = query.list();
        HashMap<String, Job.TYPE> result = new HashMap<>();
        for (Object[] info : list) {
            Job.TYPE type = (Job.TYPE) info[1];
            result.put((String) info[0], type);
        }
        return result;
    }

    /**
     * Returns all of the job's objects in id order, while getFirstJobObject and getLastJobObject
     * fetch only one.
     */
    public List<JobObject> getJobObjects(final Job job) {
        Query<JobObject> query = sessionFactory.getCurrentSession()
                .createQuery("FROM JobObject jo WHERE jo.job = :job ORDER BY jo.id ASC")
                .setParameter("job", job)
                .setReadOnly(true)
                .setCacheable(true);
        return query.list();
    }
}
