// A plain stand-in for the game's own server (game-server.example:12360), which cannot be had.
// It listens on loopback port 12360 and answers the game's requests by their request code:
// 2 register, 23 login, 3 top-up, 4 coin query, 5 purchase. A top-up always answers unpaid, and
// every account's coins start at 0 and nothing raises them.
// Run: java stubs/GameServer.java   (the game finds it through -Djdk.net.hosts.file=stubs/hosts)

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
    private final Map<String, Integer> accountSeqs = new HashMap<>();
    private final Map<String, Integer> coins = new HashMap<>();
    private int serverSeq;

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer();
        try (ServerSocket listener = new ServerSocket(12360, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("game server stand-in on " + listener.getLocalSocketAddress());
            while (true) {
                try (Socket client = listener.accept()) {
                    server.serve(client);
                } catch (IOException e) {
                    System.out.println("request failed: " + e);
                }
            }
        }
    }

    // one request a connection: its length (itself included), then the request's fields
    void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        DataInputStream request = new DataInputStream(new java.io.ByteArrayInputStream(body));
        int flag = request.readInt();
        int code = request.readInt();
        byte[] answer = flag == 171 ? account(code, request) : (code == 2 ? register(request) : login(code));
        client.getOutputStream().write(answer);
        client.getOutputStream().flush();
    }

    byte[] register(DataInputStream request) throws IOException {
        String name = request.readUTF();
        if (name.length() <= 4) {
            return answer(2, 1, 0, "帐号须多于4个字");
        }
        if (!accountSeqs.containsKey(name)) {
            accountSeqs.put(name, accountSeqs.size() + 1);
            coins.put(name, 0);
        }
        System.out.println("registered " + name);
        return answer(2, 0, accountSeqs.get(name), name);
    }

    byte[] login(int code) throws IOException {
        serverSeq++;
        return answer(code, 0, serverSeq, "登录成功");
    }

    // top-up, query and purchase: account name, password, amount, version, channel, seqs
    byte[] account(int code, DataInputStream request) throws IOException {
        String name = request.readUTF();
        request.readUTF();
        int amount = request.readInt();
        Integer balance = coins.get(name);
        if (balance == null) {
            return answer(code, 1, 0, "帐号不存在");
        }
        if (code == 3) {
            return answer(code, 1, balance, "充值未完成:未付款");
        }
        if (code == 4) {
            return answer(code, 0, balance, "您的烽火币:" + balance);
        }
        if (balance < amount) {
            return answer(code, 1, balance, "烽火币不足,购买失败");
        }
        coins.put(name, balance - amount);
        return answer(code, 0, balance - amount, "购买成功");
    }

    // the answer: its length, the request code, status (0 done), a number and a text to show
    static byte[] answer(int code, int status, int value, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(code);
        out.writeInt(status);
        out.writeInt(value);
        out.writeUTF(text);
        byte[] packet = bytes.toByteArray();
        packet[0] = (byte) (packet.length >>> 24);
        packet[1] = (byte) (packet.length >>> 16);
        packet[2] = (byte) (packet.length >>> 8);
        packet[3] = (byte) packet.length;
        return packet;
    }
}
