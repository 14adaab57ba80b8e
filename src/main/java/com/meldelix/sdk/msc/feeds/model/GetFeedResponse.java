/*
 * Collects the profiles and feeds of one feed response in two lists that start empty and grow
 * through the add methods; the getters return the live lists, and the setters replace them, so
 * later adds go into the new list.
 */
package com.meldelix.sdk.msc.feeds.model;

import java.util.ArrayList;

public class GetFeedResponse {

  private ArrayList<UserProfile> profileDataList = new ArrayList<UserProfile>();
  private ArrayList<Feed> feedList = new ArrayList<Feed>();
  
  public GetFeedResponse() { }
  
  public void addProfileData(UserProfile profileData) {
    this.profileDataList.add(profileData);
  }
  
  public void addFeedData(Feed feed) {
    this.feedList.add(feed);
  }
  
  public ArrayList<UserProfile> getProfileDataList() {
    return profileDataList;
  }
  
  public void setProfileDataList(ArrayList<UserProfile> profileDataList) {
    this.profileDataList = profileDataList;
  }
  
  public ArrayList<Feed> getFeedList() {
    return feedList;
  }
  
  public void setFeedList(ArrayList<Feed> feedList) {
    this.feedList = feedList;
  }
}
