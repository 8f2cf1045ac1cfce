/*
 * Stand-in for the two servers the tasks reach and that can't be had here: the vendor's Ivy
 * settings server (an HTTP server serving stubs/ivysettings.xml at the path of the settings URL
 * in util/IvyCommons.java) and the FTP code server (Apache FtpServer, with the account that the
 * example library's build.xml gives the FTP tasks, writable, homed in the folder given as argument).
 *
 * Run from the project's root: java -cp 'target/dependency/*' stubs/StubServers.java <ftp home>
 * Both listen on 127.0.0.1 at the standard ports (80 and 21); stubs/hosts points the code's host
 * names there. It prints one line once both listen and runs until stopped.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class StubServers {

  public static void main(String[] args) throws Exception {
    File home = new File(args[0]);
    home.mkdirs();

    // Ivy settings server
    byte[] settings = Files.readAllBytes(Paths.get("stubs", "ivysettings.xml"));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    http.createContext("/settings/ivysettings.xml", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "application/xml");
      exchange.sendResponseHeaders(200, settings.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(settings);
      }
    });
    http.start();

    // FTP code server
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("<ftp-user>");
    user.setPassword("<ftp-password>");
    user.setHomeDirectory(home.getAbsolutePath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    users.save(user);
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(21);
    factory.addListener("default", listener.createListener());
    factory.setUserManager(users);
    FtpServer ftp = factory.createServer();
    ftp.start();

    System.out.println("Stub servers listening: http://127.0.0.1:80/settings/ivysettings.xml, ftp://127.0.0.1:21 homed in " + home.getAbsolutePath());
  }

}
