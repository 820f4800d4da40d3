/*
 * Draws a centered account panel whose buttons depend on the connection phase: a pending pairing
 * code, a connect prompt, or the connected controls. Each frame, render recomputes the layout and
 * rebuilds the hit list. Mouse clicks, keyboard focus and hover help all read that list, so input
 * reflects the most recently drawn set of buttons.
 */
package app.dalretor.account;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Account connection and settings backup screen. */
public final class AccountConnectionScreen extends class_437 {

    private final class_437 parent;
    private int x; private int y; private int w; private int h;
    /**
     * Raw counter, reduced with floorMod at each use so it stays valid when the button count
     * changes. For example, 5 with 3 buttons selects index 2, and -1 also selects 2.
     */
    private int focus;
    private record Hit(int x, int y, int w, String help, Runnable action) {}
    /**
     * Cleared and refilled on every render by button(), in drawing order, which is also the
     * keyboard focus order.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final PairingCodeDisplay codeDisplay = new PairingCodeDisplay();
    public AccountConnectionScreen(class_437 parent) { super(class_2561.method_43470("DalreTor account connection")); this.parent = parent; }
    /**
     * Each button is 21 pixels tall, and its label is trimmed to the width minus 10 so it stays
     * inside the box.
     */
    private void button(class_332 g,String label,int bx,int by,int bw,String help,Runnable action){g.method_25294(bx,by,bx+bw,by+21,0xFF302A38);g.method_51433(field_22793,field_22793.method_27523(label,bw-10),bx+5,by+6,0xFFFFFFFF,false);hits.add(new Hit(bx,by,bw,help,action));}
    private void line(class_332 g,String text,int row,int color){g.method_51433(field_22793,field_22793.method_27523(text,w-24),x+12,row,color,false);}
    /**
     * The code is placed in the URL fragment, which browsers do not send to the server. If opening
     * a browser throws, the same URL is copied instead, using the call the Copy code button uses.
     */
    private void open(String path){ try{Desktop.getDesktop().browse(URI.create("https://account-portal.example"+path));}catch(Exception e){field_22787.field_1774.method_1455("https://account-portal.example"+path);} }
    @Override public void method_25394(class_332 g,int mouseX,int mouseY,float delta){
        // Panel size is capped at 420x292 but kept 12 pixels inside each screen edge, then
        // centered. For example, a 300-wide screen gives w=276 and x=12.
        w=Math.min(420,field_22789-24);h=Math.min(292,field_22790-24);x=(field_22789-w)/2;y=(field_22790-h)/2;hits.clear();
        AccountRuntime runtime=AccountRuntime.INSTANCE;AccountConnection c=runtime.connection();AccountConnection.Status s=c.status();codeDisplay.observe(s.userCode());
        g.method_25294(0,0,field_22789,field_22790,0xA0000000);g.method_25294(x,y,x+w,y+h,0xFF161018);g.method_25294(x,y,x+w,y+2,UiPrefs.INSTANCE.accentColor);
        line(g,"DalreTor account",y+13,0xFFFFFFFF);line(g,s.phase(),y+38,0xFFFFB3C6);
        List<class_5481> detail=field_22793.method_1728(class_2561.method_43470(s.detail()),w-24);int row=y+55;for(class_5481 part:detail){g.method_51430(field_22793,part,x+12,row,0xFFEDEDF5,false);row+=12;}row+=12;
        // A non-blank user code means pairing is pending. Otherwise, Connected and Offline get the
        // check, disconnect and backup controls. Any other phase gets a connect button, except
        // while Connecting or Checking, when no action button is drawn.
        boolean pending=!s.userCode().isBlank();if(pending){
            // Remaining time is whole seconds, clamped at 0 once the code has expired. For
            // example, 90500 ms left shows 90s. Copy code copies the real code even while the
            // display hides it.
            g.method_51433(field_22793,field_22793.method_27523("Code: "+codeDisplay.text(),Math.max(20,w-125)),x+12,row,0xFFFFD780,false);button(g,codeDisplay.visible()?"Hide code":"Show code",x+w-100,row-5,88,"Codes are hidden by default for streaming. Reveal only when needed; Copy code works while hidden.",codeDisplay::toggle);row+=23;button(g,"Copy code",x+12,row,94,"Copy only the one-time connection code. Credentials are never copied.",()->field_22787.field_1774.method_1455(s.userCode()));button(g,"Open approval",x+114,row,125,"Open the official approval page with this latest code filled in and hidden. Sign in with your Discord account; promo ownership is claimed only after approval.",()->open("/account/pair#code="+s.userCode()));row+=29;line(g,"Expires in "+Math.max(0,(s.expiresAt()-System.currentTimeMillis())/1000)+"s",row,0xFFCCCCCC);row+=21;button(g,"Cancel connection",x+12,row,145,"Stop polling this code. Unapproved codes expire after five minutes.",c::cancelPairing);
        }else if(!s.phase().equals("Connected")&&!s.phase().equals("Offline")){if(!s.phase().equals("Connecting")&&!s.phase().equals("Checking"))button(g,"Connect this account",x+12,row,165,"Verify your signed-in Minecraft account using its native authentication service. Its Minecraft access token is sent only to Mojang.",()->runtime.connect(field_22787));
        }else{button(g,"Check connection",x+12,row,145,"Verify the saved device session and its current server-side access.",c::checkNow);row+=29;button(g,"Disconnect device",x+12,row,145,"Remove the local saved credential and request remote device revocation. If offline, revoke the device on the website too.",c::disconnect);row+=29;button(g,"Private settings backup",x+12,row,180,"Inspect, back up, restore or clear portable settings with explicit confirmation. Device and provider credentials are excluded from the backup.",()->ClientGui.setScreen(field_22787,new SettingsBackupScreen(this)));}
        button(g,"Manage devices",x+12,y+h-33,132,"Open your DalreTor account to review and revoke connected devices.",()->open("/account"));button(g,"Close",x+w-76,y+h-33,64,"Return to the previous settings screen. A pending connection keeps waiting until its code expires.",this::method_25419);
        // The focused button is marked by an underline on its bottom pixel row.
        if(!hits.isEmpty()){Hit hit=hits.get(Math.floorMod(focus,hits.size()));g.method_25294(hit.x,hit.y+20,hit.x+hit.w,hit.y+21,0xFFFFB3C6);} 
        // Only the first button under the pointer shows its help, and help is drawn after the
        // parent render so it appears on top.
        super.method_25394(g,mouseX,mouseY,delta);for(Hit hit:hits)if(inside(mouseX,mouseY,hit)){g.method_51447(field_22793,field_22793.method_1728(class_2561.method_43470(hit.help),Math.min(300,field_22789-24)),mouseX,mouseY);break;}
    }
    /**
     * Half-open bounds, so a point on the right or bottom edge belongs to the next region.
     */
    private static boolean inside(double x,double y,Hit hit){return x>=hit.x&&x<hit.x+hit.w&&y>=hit.y&&y<hit.y+21;}
    /**
     * Only button 0 triggers actions. The loop walks a copy because an action can change screens
     * or rebuild the list mid-iteration.
     */
    @Override public boolean method_25402(class_11909 event,boolean doubled){int button=event.method_74245();double mouseX=event.comp_4798();double mouseY=event.comp_4799();if(button==0)for(Hit hit:List.copyOf(hits)){if(inside(mouseX,mouseY,hit)){hit.action.run();return true;}}return super.method_25402(event,doubled);} 
    @Override public boolean method_25404(class_11908 event) {
        if (event.method_74231()) { method_25419(); return true; }
        // Moves focus forward, or backward when the event's modifier check is true, wrapping
        // around the current button count.
        if (event.method_74236() && !hits.isEmpty()) { focus = Math.floorMod(focus + (event.method_74239() ? -1 : 1), hits.size()); return true; }
        if (event.method_74230() && !hits.isEmpty()) { hits.get(Math.floorMod(focus, hits.size())).action().run(); return true; }
        return super.method_25404(event);
    }
    /**
     * Both teardown paths reset the code display so a revealed code does not stay shown when the
     * screen is reopened.
     */
    @Override public boolean method_25421(){return false;} @Override public void method_25432(){codeDisplay.reset();super.method_25432();} @Override public void method_25419(){codeDisplay.reset();ClientGui.setScreen(field_22787,parent);} 
}
