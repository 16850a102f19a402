/*
 * Gets and sets a boxed first-load flag, which can be null.
 */
package com.zalverel.interfaces;

public interface HomePageFirstLoad {
    void setFirstLoad(Boolean firstLoad);

    Boolean getFirstLoad();
}
