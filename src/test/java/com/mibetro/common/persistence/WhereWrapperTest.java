/*
 * Inserts four alerts for work orders 7 to 10, with only the one for 8 marked shown. It checks a
 * composite OR/AND query, then a negated condition, against those rows, and finally the row count.
 */
package com.mibetro.common.persistence;

import com.mibetro.MibetroApplication;
import com.mibetro.alert.ServerAlert;
import com.mibetro.alert.ServerAlertReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Queries built through the app's ORMLite wrappers run on the app's own SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class WhereWrapperTest {
    @Test
    public void compositeConditionsSelectTheRightRows() {
        MibetroApplication app = (MibetroApplication) RuntimeEnvironment.getApplication();
        // Runs before any database access below.
        app.initContext();
        CommonPersistenceHelper db = app.getDBHelper();
        Dao<ServerAlert, Integer> dao = db.getDaoWrapper(ServerAlert.class);
        List<ServerAlert> alerts = new ArrayList<>();
        for (int wo = 7; wo <= 10; wo++) {
            ServerAlert alert = ServerAlert.createServerAlert(ServerAlertReason.WORK_ORDER_ASSIGNED, "text", wo, "W" + wo);
            // Only alerts.get(1), the one for work order 8, is shown.
            alert.setWasShown(wo == 8);
            dao.create(alert);
            alerts.add(alert);
        }

        QueryBuilder<ServerAlert, Integer> qb = db.queryBuilder(ServerAlert.class);
        // (not shown AND id in alerts 0,1) OR id = alert 3. Alert 0 passes the first branch, alert
        // 1 fails it because it is shown, alert 3 passes the second, and alert 2 matches neither.
        Where<ServerAlert, Integer> where = qb.where();
        where.or(where.and(where.eq(ServerAlert.SHOWN_FIELD, false), where.in(ServerAlert.ID_FIELD, alerts.get(0).getId(), alerts.get(1).getId())),
                where.eq(ServerAlert.ID_FIELD, alerts.get(3).getId()));
        qb.orderBy(ServerAlert.ID_FIELD, false);
        // With ids sorted descending, alert 3 is expected before alert 0.
        assertEquals(Arrays.asList(alerts.get(3).getId(), alerts.get(0).getId()), ids(qb.query()));

        // Resets the builder so the old where clause and ordering do not leak into the next query.
        qb.clear();
        // NOT (shown = false) keeps only the shown row, alert 1.
        qb.where().not().eq(ServerAlert.SHOWN_FIELD, false);
        assertEquals(Arrays.asList(alerts.get(1).getId()), ids(qb.query()));
        // Neither query removed rows, so all four inserts remain.
        assertEquals(4, dao.countOf());
    }

    /**
     * Keeps the query order, so the assertions also check ordering.
     */
    private static List<Integer> ids(List<ServerAlert> alerts) {
        List<Integer> ids = new ArrayList<>();
        for (ServerAlert alert : alerts) ids.add(alert.getId());
        return ids;
    }
}
