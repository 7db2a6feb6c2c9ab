package com.tencent.component.plugin;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the overlay's core plugin (outside code): it answers the qmi.* commands, keeping
 * the shown state, the show type and the game info, and the commands in the order they came.
 */
public class CorePlugin implements PluginCommander {
    private static final int OPERATION_UPDATE_GAMEINFO = 140;
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    public boolean shown = false;
    public boolean hall = false;
    public Bundle gameInfo = null;
    private int framesDrawn = 0;
    private final PluginManager host;

    CorePlugin(PluginManager host) {
        this.host = host;
    }

    @Override
    public Object readData(String cmd, Object args, Object opt, ReadDataCallback callback) {
        commands.add(cmd);
        Object result = null;
        if (cmd.equals("qmi.getPluginList")) {
            result = host.getPluginInfos();
        } else if (cmd.equals("qmi.getQmiShowType")) {
            result = hall ? 1 : 0;
        } else if (cmd.equals("qmi.beginDraw")) {
            result = shown ? 1 : 0;
        } else if (cmd.equals("qmi.endDraw")) {
            result = shown ? ++framesDrawn : framesDrawn;
        }
        if (callback != null) {
            callback.onReadDataFinish(cmd, result);
        }
        return result;
    }

    @Override
    public void writeCommand(String cmd, Object args) {
        commands.add(cmd);
        if (cmd.equals("qmi.startQmi")) {
            shown = true;
        } else if (cmd.equals("qmi.hideQmi") || cmd.equals("qmi.stopQmi")) {
            shown = false;
        } else if (cmd.equals("qmi.setQmiShowType")) {
            hall = (Boolean) args;
        } else if (cmd.equals("qmi.startQmiService")) {
            Object[] cmdArgs = (Object[]) args;
            if ((Integer) cmdArgs[1] == OPERATION_UPDATE_GAMEINFO) {
                gameInfo = (Bundle) cmdArgs[2];
            }
        }
    }
}
