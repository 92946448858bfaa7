/*
 * Holds one process-wide list of media models; repeated storeMediaList calls append rather than
 * replace until clearMediaList drops the list.
 */
package org.lanvalix.mmct.parentapp.utils;

import java.util.ArrayList;
import java.util.List;

import org.lanvalix.mmct.parentapp.model.MediaModel;

public final class MediaListStorage {

  private static ArrayList<MediaModel> mediaModelList;

  private MediaListStorage() {}

  public static void storeMediaList(List<MediaModel> tempList) {
    if (mediaModelList == null) {
      mediaModelList = new ArrayList<>();
    }
    mediaModelList.addAll(tempList);
  }

  public static void clearMediaList() {
    if (mediaModelList != null) {
      mediaModelList.clear();
      mediaModelList = null;
    }
  }

  public static ArrayList<MediaModel> getMediaList() {
    // Callers get the shared list itself, so their edits change it; after clearing they get a new
    // empty list that is not stored.
    return (mediaModelList == null) ? (new ArrayList<>()) : mediaModelList;
  }
}
