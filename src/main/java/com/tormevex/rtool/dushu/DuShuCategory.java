package com.tormevex.rtool.dushu;

/**
 * A category: parentId < 0 marks a main category, a subtype's parentId is its main category's id.
 */
public class DuShuCategory {
    private Long id;
    private Long parentId;
    private String name;
    private String code;
    public boolean isSelected;

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
