// Stand-in for Minecraft's WaitingForResponseScreen (intermediary class_11530): shown while a dialog waits for the server.
package net.minecraft;

public class class_11530 extends class_437 {
    public class_11530() {
        super(class_2561.method_43471("gui.waitingForResponse.title"));
    }
}
