/*
 * Checks the arguments, builds a ServletInstaller over a DeviceManager for the named device, then
 * uninstalls, or installs and reboots only when install returns true.
 */
package mps.client.smartsdk.install;

/**
 * Installs or removes the RXSP servlet on a device, from the app zip in the working directory.
 */
public class Main {

    /**
     * @param args {@code install|uninstall <address> <user> <password>}
     * @throws Exception SmartSDK device or app zip error
     */
    public static void main(String[] args) throws Exception {
        System.out.println("+Main::main()");
        // && binds tighter than ||, so any count other than four, or a first word other than
        // install or uninstall, exits with 2; for example, {start, a, u, p} fails.
        if (args.length != 4 || !args[0].equals("install") && !args[0].equals("uninstall")) {
            System.err.println("usage: install|uninstall <address> <user> <password>");
            System.exit(ExitCode.InvalidArguments.getValue());
        }
        ServletInstaller installer = new ServletInstaller(new DeviceManager(args[1], args[2], args[3]));
        if (args[0].equals("uninstall")) {
            installer.uninstall();
        } else if (installer.install()) {
            installer.reboot();
        }
        System.out.println("-Main::main()");
    }
}
