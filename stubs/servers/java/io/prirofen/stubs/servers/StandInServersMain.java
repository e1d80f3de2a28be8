// Starts the stand-in servers outside a test (for the app's start command) and seeds them from the arguments:
//   account=NAME,STATUS,EXPIRES_AT|-,DEVICE_LIMIT     an account (printed with its id)
//   invite                                            an invitation to the last account (link printed)
//   server=ID,NAME,COUNTRY,CITY|-,PROTOCOL+...,PORT   a ready server whose profile points at PORT on the stand-ins' address
//   plan=SLUG,NAME,PRICE_MINOR,DAYS,DEVICES,MONTHS,DISCOUNT,manual|auto,base|extra
//   release=NOTES                                     the build's APKs as the published release
// The JVM needs -Dstandins.dir=app/target/standins (or the trust store property, whose folder is that one).
// The servers run until the JVM ends; a sign-in is approved with
//   POST https://portal.example/account/connect/REQUEST_ID  {"account_id": "ACCOUNT_ID"}
package io.prirofen.stubs.servers;

public final class StandInServersMain {
    private StandInServersMain() {
    }

    public static void main(String[] args) {
        StandInServersMBean servers = StandInServers.shared();
        String account = null;
        for (String arg : args) {
            String[] option = arg.split("=", 2);
            String[] fields = option.length > 1 ? option[1].split(",") : new String[0];
            switch (option[0]) {
                case "account":
                    account = servers.addAccount(fields[0], fields[1], fields[2].equals("-") ? null : fields[2], Integer.parseInt(fields[3]));
                    System.out.println("account " + account + " " + fields[0]);
                    break;
                case "invite":
                    System.out.println("invitation " + servers.createInvitation(account));
                    break;
                case "server":
                    servers.addServer(fields[0], fields[1], fields[2], fields[3].equals("-") ? null : fields[3], fields[4].replace('+', ','), Integer.parseInt(fields[5]));
                    break;
                case "plan":
                    String plan = servers.addPlan(fields[0], fields[1], Long.parseLong(fields[2]), Integer.parseInt(fields[3]),
                        Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), Integer.parseInt(fields[6]), fields[7], fields[8].equals("base"));
                    System.out.println("plan " + plan + " " + fields[0]);
                    break;
                case "release":
                    servers.publishRelease(StandInServers.builtVersionCode(), StandInServers.builtVersionName(), 26,
                        option.length > 1 ? option[1] : null, StandInServers.builtApks());
                    System.out.println("release " + StandInServers.builtVersionName());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown argument " + arg);
            }
        }
        System.out.println("stand-in servers running");
    }
}
