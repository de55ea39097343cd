/*
 * WebSocket endpoint that keeps one open session per user id in a static map shared by all
 * endpoint instances. onOpen admits a session only when the path token passes
 * TokenManager.checkToken and its payload "loginCode" equals the path user id. Otherwise it sends
 * the validation message and closes. The static sendToBrowser methods push text either to every
 * registered session or to one user's session. onClose takes a session out of the map.
 */
package antu.message;

import antu.log.AtLogManager;
import antu.token.TokenManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

@ServerEndpoint("/websocket/{token}/{userid}")
@Component
public class WebSocket {
    /**
     * The map is keyed by user id. A second connection for the same id replaces the first entry,
     * and only the latest session receives targeted messages.
     */
    private static ConcurrentHashMap<String, Session> webSocketMap = new ConcurrentHashMap<>();
    
    @OnOpen
    public void onOpen(@PathParam("token") String token, @PathParam("userid") String userid, Session session) {
        // An empty string from checkToken means the token is valid. The user-match check only runs
        // in that case.
        String validateMsg = TokenManager.getInstance().checkToken(token, null);
        if(validateMsg.equals("") && !userid.equals(TokenManager.getInstance().getPlayload(token).get("loginCode")))
            validateMsg = "token与用户不匹配!";
        if(validateMsg.equals("")){
            webSocketMap.put(userid, session);
        }else{
            try {
                session.getBasicRemote().sendText(validateMsg);
                session.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    @OnClose
    public void onClose(@PathParam("userid") String userid, Session session) {
        try {
            session.close();
            // The two-argument remove deletes the entry only if it still maps to this session. A
            // stale close therefore cannot evict a newer connection for the same user.
            webSocketMap.remove(userid, session);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @OnMessage
    public void onMessage(String message, Session session) {
        // Keep-alive "ping" messages, in any letter case, are dropped. Everything else is only
        // written to the debug console.
        if (!message.toLowerCase().equals("ping")){
            AtLogManager.getInstance().consoleDebug(message);
        }
    }

    @OnError
    public void onError(Session session, Throwable error) {
        error.printStackTrace();
    }

    
    /**
     * 发送消息
     * 
     * @param message
     */
    public static void sendToBrowser(String message) {
        // Each send is wrapped on its own, so an IOException on one session does not stop delivery
        // to the rest.
        for (Session item : webSocketMap.values()) {
            try {
                item.getBasicRemote().sendText(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    /**
     * 发送消息
     * 
     * @param userid
     * @param message
     */
    public static void sendToBrowser(String userid, String message) {
        try {
            Session session = webSocketMap.get(userid);
            // Sends to a user with no registered session are skipped silently.
            if (session != null) 
                session.getBasicRemote().sendText(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
