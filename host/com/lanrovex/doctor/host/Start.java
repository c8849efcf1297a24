// The start command's host (not a test): starts the backend stand-in, then runs the app under Robolectric from the
// launcher in its manifest, prints each screen it shows and each toast, and ends when the app is idle.
// Arguments, done in order each time the app is idle: click:<view id name>, type:<view id name>=<text>,
// page:<pager id name>=<page index>, back.
package com.lanrovex.doctor.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public class Start {
    public static void main(String[] argv) {
        String[] args = String.join(" ", argv).trim().split("\\s+");
        backend.BackendServer server = backend.BackendServer.start(args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 8090);
        System.setProperty("lanrovex.server", server.url());
        System.out.println("SERVER: " + server.url());
        StringBuilder actions = new StringBuilder();
        for (String a : args) if (!a.matches("\\d+")) actions.append(a).append('\n');
        System.setProperty("host.actions", actions.toString());
        Result r = new JUnitCore().run(App.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        server.stop();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() {
            Driver d = new Driver();
            d.print = true;
            d.launch();
            d.idle(60);
            for (String a : System.getProperty("host.actions").split("\n")) {
                if (a.isEmpty()) continue;
                System.out.println("ACTION: " + a);
                if (a.equals("back")) d.current().onBackPressed();
                else if (a.startsWith("click:")) d.click(a.substring(6));
                else if (a.startsWith("page:")) d.page(a.substring(5, a.indexOf('=')), Integer.parseInt(a.substring(a.indexOf('=') + 1)));
                else if (a.startsWith("type:")) d.type(a.substring(5, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
                d.idle(60);
            }
        }
    }
}
