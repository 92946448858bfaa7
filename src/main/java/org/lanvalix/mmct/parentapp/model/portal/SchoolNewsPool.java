/*
 * Keeps, in one singleton for the whole process, a list of News for each Child, and answers
 * lookups and filtered views over those lists. Lists are stored and returned as given, without
 * copying. Because the map is a ConcurrentHashMap, lookups need a non-null child, and lookups
 * match children through Child's equals and hashCode.
 */
package org.lanvalix.mmct.parentapp.model.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.lanvalix.mmct.parentapp.model.Child;
import org.lanvalix.mmct.parentapp.model.News;

public class SchoolNewsPool {

	private ConcurrentHashMap<Child, List<News>> map = new ConcurrentHashMap<Child, List<News>>();

	private static volatile SchoolNewsPool instance = null;

	/**
	 * Double-checked locking: the volatile field makes the instance fully visible to other
	 * threads, and the second check inside the lock stops two threads from each creating one.
	 */
	public static SchoolNewsPool getInstance() {
		if (instance == null) {
			synchronized (SchoolNewsPool.class) {
				if (instance == null) {
					instance = new SchoolNewsPool();
				}
			}
		}
		return instance;
	}

	private void SchoolNewsPool() {
	}

	public void clear() {
		map.clear();
	}

	/**
	 * A null child is ignored, but a null list would make ConcurrentHashMap.put throw; adding
	 * again for the same child replaces the earlier list.
	 */
	public void add(Child child, List<News> list) {
		if (child == null) {
			return;
		}

		map.put(child, list);
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in the pool; a child with no
	 * entry gets an immutable empty list.
	 */
	public List<News> getList(Child child) {
		if (map.containsKey(child)) {
			return map.get(child);
		}
		return Collections.emptyList();
	}

	public News findNews(Child child, int id) {
		List<News> list = map.get(child);
		if (list == null || list.size() <= 0) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId() == id) {
				return list.get(i);
			}
		}

		return null;
	}

	/**
	 * Builds a new list that concatenates every child's news in the map's iteration order.
	 */
	public List<News> getAllNews() {
		List<News> list = new ArrayList<News>();
		for (List<News> childNews : map.values()) {
			list.addAll(childNews);
		}
		return list;
	}

	public List<News> getAllNewsByUser(Child child) {
		return getUserAllNews(child);
	}

	public List<News> getMyNews(Child child) {
		List<News> list = getUserAllNews(child);
		List<News> results = new ArrayList<News>();
		for (int i = 0; i < list.size(); i++) {
			News item = list.get(i);
			if (item.isMyNews()) {
				results.add(item);
			}
		}
		return results;
	}

	/**
	 * Takes the first element's modification time, so it relies on the stored list being newest
	 * first; a child with no news gives 0.
	 */
	public long getLatestNewsTimestamp(Child child) {
		List<News> list = getUserAllNews(child);

		if (list.isEmpty()) {
			return 0;
		}

		return list.get(0).getTimemodified();
	}

	/**
	 * A draft here is an item with status 0 that isMyNews() reports as the user's own.
	 */
	public List<News> getMyDraft(Child child) {
		List<News> list = getUserAllNews(child);
		List<News> results = new ArrayList<News>();
		for (int i = 0; i < list.size(); i++) {
			News item = list.get(i);
			if (item.getStatus() == 0 && item.isMyNews()) {
				results.add(item);
			}
		}
		return results;
	}

	/**
	 * Returns an immutable empty list instead of null, which lets the callers above iterate
	 * without a null check.
	 */
	private List<News> getUserAllNews(Child child) {
		List<News> list = map.get(child);
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		return list;
	}
}
