// Stand-in for comScore's Configuration.
package com.comscore;

public class Configuration {
    public void addClient(PublisherConfiguration client) {
    }
}
