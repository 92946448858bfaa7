/*
 * Collects Notice objects for a query result whose id is passed on to NoticeQueryResult, in the
 * order putNotice is called.
 */
package org.lanvalix.mmct.parentapp.model;

import java.util.ArrayList;

public class SimpleNoticeQueryResult extends NoticeQueryResult {
    private ArrayList<Notice> resultList = new ArrayList<>();

    public SimpleNoticeQueryResult(long id) {
        super(id);
    }

    public void putNotice(Notice n) {
        resultList.add(n);
    }

    public ArrayList<Notice> getResultList() {
        return resultList;
    }
    
    public boolean isEmpty() {
        return resultList.isEmpty();
    }
}
