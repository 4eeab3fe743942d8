/*
 * Pairs a menu label with an int icon value, both readable and replaceable through getters and
 * setters.
 */
package com.sydavia.seriousyaboutyfifabbhagj.model;

import java.io.Serializable;

public class ItemMenu implements Serializable {

    private static final long serialVersionUID = -7007014696099017450L;

    private int menuIcon;
    private String menuString;

    /**
     * The constructor takes the label first and the icon second.
     */
    public ItemMenu(String menuString, int menuIcon) {
        this.menuString = menuString;
        this.menuIcon = menuIcon;
    }

    public String getMenuString() {
        return menuString;
    }

    public void setMenuString(String menuString) {
        this.menuString = menuString;
    }

    public int getMenuIcon() {
        return menuIcon;
    }

    public void setMenuIcon(int menuIcon) {
        this.menuIcon = menuIcon;
    }
}
