/*
 * Serializable record of one reading circle. Its only logic, belong, compares the stored owner id
 * with the id of the user that UserManager currently holds from prefs. The result therefore
 * changes when someone signs in or out, or when the server session sets that user's id.
 */
package com.tormevex.rtool.dushu;

import com.tormevex.rtool.user.User;
import com.tormevex.rtool.user.UserManager;

import java.io.Serializable;
import java.util.List;

/**
 * A reading circle (圈子); userId is its owner. join and users come from the detail reply.
 */
public class DuShuGroup implements Serializable {
    private Long id;
    private Long userId;
    private String name;
    private String remark;
    private String imgUrl;
    private String category;
    private String type;
    private Integer favorNum;
    private Integer joinNum;
    private Integer bookShareNum;
    public boolean join;
    public List<User> users;

    /**
     * False when nobody is signed in or either id is null. Long.equals compares values, so owner
     * 1000L matches a signed-in id of 1000L even when they are different Long objects.
     */
    public boolean belong() {
        User user = UserManager.getInstance().getUser();
        return user != null && userId != null && userId.equals(user.getUserId());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getFavorNum() {
        return favorNum;
    }

    public Integer getJoinNum() {
        return joinNum;
    }

    /**
     * Takes an int that is boxed, so getJoinNum never answers null after this call; favorNum has
     * no setter at all.
     */
    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }

    public Integer getBookShareNum() {
        return bookShareNum;
    }

    public void setBookShareNum(int bookShareNum) {
        this.bookShareNum = bookShareNum;
    }
}
