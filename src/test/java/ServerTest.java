/*
 * Drives the canvas's network requests against a one-shot local listener and checks the bytes sent
 * and how each reply changes the canvas. serve binds loopback port 12360 and starts a thread that
 * accepts one connection. That thread stores the whole request, length prefix included, in the
 * volatile field `request`, then writes one reply of length, code, status, value and text. Tests
 * start a request by keys or direct calls, wait with Device.finishRequest, and read the fields
 * back in order through sent(). The @After method closes the socket, so the next test can bind the
 * port again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;

/** Requests through the canvas to a server on this machine's port 12360. */
public class ServerTest {
    private ServerSocket server;
    /**
     * Written by the server thread and read by the test thread; it stays null while no request has
     * arrived.
     */
    private volatile byte[] request;

    /** Answers one request with code, status, value and text, keeping the request's bytes. */
    void serve(final int code, final int status, final int value, final String text) throws Exception {
        server = new ServerSocket(12360, 5, InetAddress.getLoopbackAddress());
        // accept waits at most 3 seconds; a timeout, or the socket closed in @After, ends the
        // thread quietly through the catch below.
        server.setSoTimeout(3000);
        new Thread() {
            public void run() {
                try (Socket client = server.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    int length = in.readInt();
                    // The leading length counts its own 4 bytes, so the body is 4 bytes shorter.
                    byte[] body = new byte[length - 4];
                    in.readFully(body);
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    // Rebuilds the whole packet so that sent() can check that the prefix equals
                    // the total size.
                    new DataOutputStream(all).writeInt(length);
                    all.write(body);
                    request = all.toByteArray();
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(answer);
                    // 18 is the 4-byte length, three 4-byte ints and writeUTF's 2-byte length, so
                    // "hero1" gives 18 + 5 = 23.
                    out.writeInt(18 + text.getBytes("UTF-8").length);
                    out.writeInt(code);
                    out.writeInt(status);
                    out.writeInt(value);
                    out.writeUTF(text);
                    client.getOutputStream().write(answer.toByteArray());
                } catch (SocketTimeoutException | java.net.SocketException e) {
                    // no request came
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    @After
    public void close() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    DataInputStream sent() throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(request));
        // The prefix must equal the packet's size; the returned stream then starts at the first
        // field.
        assertEquals(request.length, in.readInt());
        return in;
    }

    @Test
    public void registerSendsItsFieldsInOrderAndTakesTheAccountFromTheReply() throws Exception {
        GameCanvas canvas = Device.game();
        canvas.openAccountMenu();
        serve(2, 0, 7, "hero1");
        // While the request is pending the screen is state 71; the reply's value 7 becomes the
        // account sequence and its text becomes the account name.
        canvas.sendRegister(0, "hero1", "pw9");
        assertEquals(71, GameCanvas.screenState);
        Device.finishRequest(canvas);
        DataInputStream in = sent();
        assertEquals(0, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals("hero1", in.readUTF());
        assertEquals("pw9", in.readUTF());
        assertEquals(0, in.readInt());
        // The field after the 0 carries the canvas's current serverSeq, whatever it holds.
        assertEquals(canvas.serverSeq, in.readInt());
        assertEquals(171, in.readInt());
        assertEquals("103", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals("hero1", canvas.accountName);
        assertEquals(7, Session.instance.accountSeq);
        assertEquals(13, GameCanvas.screenState);
        assertEquals(82, canvas.savedState);
        // After a successful register the canvas shows state 13 over saved state 82 and the
        // account menu has three items.
        assertEquals(3, canvas.accountMenu.items.length);
    }

    @Test
    public void aPurchaseWithoutAnAccountAsksForOneAndSendsNothing() throws Exception {
        GameCanvas canvas = Device.game();
        serve(5, 0, 0, "");
        canvas.keyPressed(-6);
        canvas.keyPressed(-5);
        canvas.keyPressed(-5);
        assertEquals(107, GameCanvas.screenState);
        canvas.keyPressed(-5);
        assertEquals(82, GameCanvas.screenState);
        assertEquals("注册帐号", canvas.accountMenu.items[0]);
        // The wait gives a connection time to arrive; a null request afterwards shows the purchase
        // sent nothing.
        Thread.sleep(300);
        assertNull(request);
    }

    @Test
    public void aPurchaseWithAnAccountSendsTheRowsPriceAndShowsTheRefusal() throws Exception {
        GameCanvas canvas = Device.game();
        canvas.accountName = "hero1";
        serve(5, 1, 0, "烽火币不足,购买失败");
        canvas.keyPressed(-6);
        canvas.keyPressed(-2);
        canvas.keyPressed(-5);
        assertEquals(74, GameCanvas.screenState);
        canvas.keyPressed(-2);
        canvas.keyPressed(-2);
        // Two presses down, then the select key, buy the third row of shop 74; its price, 5, is
        // sent and kept as purchaseCount.
        canvas.keyPressed(-5);
        Device.finishRequest(canvas);
        DataInputStream in = sent();
        assertEquals(171, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals("hero1", in.readUTF());
        assertEquals("123456", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals(5, canvas.purchaseCount);
        assertEquals(13, GameCanvas.screenState);
        // A refused reply (status 1) is shown as message text over the shop it came from, saved
        // state 74.
        assertEquals(74, canvas.savedState);
        assertEquals("烽火币不足,购买失败", GameCanvas.messageLines[0]);
    }

    @Test
    public void withoutAServerTheRequestEndsWithTheFailureOnThePreviousScreen() throws Exception {
        GameCanvas canvas = Device.game();
        canvas.accountName = "hero1";
        canvas.keyPressed(-7);
        canvas.keyPressed(-2);
        // With nothing listening, the connection fails, and the failure is shown over saved state
        // 82.
        canvas.keyPressed(-5);
        assertEquals(71, GameCanvas.screenState);
        Device.finishRequest(canvas);
        assertEquals(13, GameCanvas.screenState);
        assertEquals(82, canvas.savedState);
        assertTrue(GameCanvas.messageLines[0].startsWith("连接失败"));
    }

    @Test
    public void eachCategoryOpensItsShopWhoseRowsShowThePriceTheyAreSoldAt() throws Exception {
        GameCanvas canvas = Device.game();
        for (int category = 0; category < 9; category++) {
            canvas.keyPressed(-6);
            for (int i = 0; i < category; i++) {
                canvas.keyPressed(-2);
            }
            canvas.keyPressed(-5);
            int shop = GameCanvas.screenState;
            // Category n opens shop state 73 + n, and backing out leads to state 69.
            assertEquals(73 + category, shop);
            String[] rows = canvas.menuFor(shop).items;
            for (int row = 0; row < rows.length; row++) {
                // Rows are numbered from 1 for openShop, so row index r is checked against the
                // price openShop returns for r + 1.
                assertTrue(rows[row], rows[row].endsWith(canvas.openShop(shop, row + 1) + "烽火币"));
            }
            canvas.keyPressed(-7);
            assertEquals(69, GameCanvas.screenState);
            canvas.keyPressed(-7);
        }
        assertEquals("物品112X1=2烽火币", canvas.shopMenu.items[0]);
        assertEquals("物品180的作法=2烽火币", canvas.formulaMenu.items[0]);
    }
}
