/*
 * Holds the services of a Catalina server and finds one by exact name. setServer must run first,
 * because it fills the array that getEmbedded scans.
 */
package org.garterix;

public class EmbeddedHandler {
  protected org.apache.catalina.Server server = null;
  private org.apache.catalina.Service[] services;

  public void setServer(org.apache.catalina.Server s) {
    server = s;
    services = server.findServices();
  }

  public org.apache.catalina.Service getEmbedded(String name) {
    System.out.println("getting service : " + name);

    for (int i = 0; i < services.length; i++) {
      System.out.println("checking with : " + services[i].getName());

      if (services[i].getName().equals(name)) {
        return services[i];
      }
    }

    return null;
  }
}
