// Stand-in for the Longmai mToken SDK (not served): one application on the connected token, see SOF_DeviceLib.
package com.longmai.security.plugin;

import java.util.List;
import java.util.Properties;

public class SOF_AppLib {

    private final Properties token;
    private final String app;

    SOF_AppLib(Properties token, String app) {
        this.token = token;
        this.app = app;
    }

    public int SOF_EnumContainers(List<String> containers) {
        containers.addAll(SOF_DeviceLib.split(token.getProperty("app." + app + ".containers")));
        return 0;
    }

    public int SOF_GetContainerInfo(String container, int[] type, int[] state, int[] flag, int[] aaFlag,
                                    int[] saFlag) {
        if (!SOF_DeviceLib.split(token.getProperty("app." + app + ".containers")).contains(container)) {
            return SOF_DeviceLib.fail(SOF_DeviceLib.ERR_CONNECTION);
        }
        type[0] = value(container, "type");
        state[0] = value(container, "state");
        flag[0] = value(container, "flag");
        aaFlag[0] = value(container, "aa");
        saFlag[0] = value(container, "sa");
        return 0;
    }

    /** Checks the PIN; a wrong one uses up a try, and with no tries left the PIN is locked. */
    public int SOF_Login(String pin, int[] retry) {
        String key = "app." + app + ".retry";
        int left = Integer.parseInt(token.getProperty(key, "6"));
        if (left > 0 && pin != null && pin.equals(token.getProperty("app." + app + ".pin"))) {
            retry[0] = left;
            return 0;
        }
        left = Math.max(0, left - 1);
        token.setProperty(key, String.valueOf(left));
        retry[0] = left;
        return SOF_DeviceLib.fail(SOF_DeviceLib.ERR_AUTH);
    }

    private int value(String container, String name) {
        return Integer.parseInt(token.getProperty("con." + container + "." + name, "0"));
    }
}
