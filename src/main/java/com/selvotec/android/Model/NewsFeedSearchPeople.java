/*
 * Mutable holder for one person row: profile image, name, email and a follow value, all Strings.
 * Fill it through the four-argument constructor or the setters; the no-argument constructor leaves
 * every field null.
 */
package com.selvotec.android.Model;

public class NewsFeedSearchPeople {

    public NewsFeedSearchPeople() {}

    /**
     * The userEMail parameter is stored into userEmail.
     */
    public NewsFeedSearchPeople(String imgProfileUser, String userName,String userEMail, String follow) {
        this.imgProfileUser = imgProfileUser;
        this.userName = userName;
        this.userEmail = userEMail;
        this.follow = follow;
    }

    private String imgProfileUser;
    private String userName;
    private String userEmail;
    /**
     * A String stored and returned exactly as the caller gives it.
     */
    private String follow;

  public String getImgProfileUser() {
    return imgProfileUser;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  public void setImgProfileUser(String imgProfileUser) {
    this.imgProfileUser = imgProfileUser;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getFollow() {
    return follow;
  }

  public void setFollow(String follow) {
    this.follow = follow;
  }
}
