package bingoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the bingo game server, not the server itself: it serves the tests and the
 * README's start. It keeps venues, games, prizes, users and boards in memory and builds every
 * reply from that state and the request. It listens on 127.0.0.1 on a free port, and start()
 * points the JVM's http.proxyHost and http.proxyPort at it, so the app's requests for
 * bingo.example reach it.
 */
public class BingoServer
{
    static final String[] PLAYS = { "Goal", "Penalty", "Corner", "Free Kick", "Yellow Card", "Offside",
            "Save", "Shot Wide", "Substitution", "Header", "Foul", "Throw In" };

    public static class Venue
    {
        public String id, name, add1, add2;
        public double lat, lon;
    }

    public static class Game
    {
        public String id, venueId, name, time, hname = "Period", home, away;
        public int period, gmo, ready = 1, hscr, ascr;
        /** How near the venue, in metres, a player must be to join; 0 lets anyone join. */
        public double thold;
        /** The 24 plays {team, desc} that the squares ask for, and the indexes of those that happened. */
        public final List<String[]> plays = new ArrayList<>();
        public final Set<Integer> happened = ConcurrentHashMap.newKeySet();
        public final List<Prize> prizes = new ArrayList<>();
    }

    public static class Prize
    {
        public String text;
        public int count;
        public final List<String> winners = new ArrayList<>();
    }

    public final Map<String, Venue> venues = new LinkedHashMap<>();
    public final Map<String, Game> games = new LinkedHashMap<>();
    /** Users by device id, each with unm, e, f and l. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** Boards by id, each {game id, device id}. */
    public final Map<String, String[]> boards = new ConcurrentHashMap<>();
    private HttpServer server;

    public Venue addVenue(String id, String name, String add1, String add2, double lat, double lon)
    {
        Venue venue = new Venue();
        venue.id = id;
        venue.name = name;
        venue.add1 = add1;
        venue.add2 = add2;
        venue.lat = lat;
        venue.lon = lon;
        venues.put(id, venue);
        return venue;
    }

    /** A game today at the venue, starting at the given UTC time of day ("HH:mm:ss"). */
    public Game addGame(String id, String venueId, String name, String utcTime, String home, String away)
    {
        Game game = new Game();
        game.id = id;
        game.venueId = venueId;
        game.name = name;
        game.time = LocalDate.now(ZoneOffset.UTC) + " " + utcTime;
        game.home = home;
        game.away = away;
        for (int j = 0; j < 24; j++)
        {
            game.plays.add(new String[] { j % 2 == 0 ? home : away, PLAYS[j / 2] });
        }
        games.put(id, game);
        return game;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops listening; the proxy settings stay, so the app then finds no server. */
    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> p = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
        {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            p.put(kv[0], value.equals("null") ? null : value);
        }
        byte[] body;
        try
        {
            body = reply(p).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private JSONArray reply(Map<String, String> p) throws JSONException
    {
        JSONArray reply = new JSONArray();
        String did = p.get("did");
        Game game = games.get(p.get("aseid"));
        String[] board = boards.get(String.valueOf(p.get("bid")));
        if (board != null)
        {
            game = games.get(board[0]);
        }
        switch (p.get("q"))
        {
            case "venues":
                for (Venue v : venues.values())
                {
                    reply.put(new JSONObject().put("id", v.id).put("name", v.name).put("add1", v.add1).put("add2", v.add2));
                }
                return reply.length() > 0 ? reply : response("NO");
            case "getvse":
                for (Game g : games.values())
                {
                    if (g.time.startsWith(LocalDate.now(ZoneOffset.UTC).toString()) && (p.get("vid") == null || p.get("vid").equals(g.venueId)))
                    {
                        reply.put(new JSONObject().put("id", g.id).put("name", g.name).put("time", g.time)
                                .put("aseperiod", g.period).put("hname", g.hname));
                    }
                }
                return reply;
            case "asedata":
                return reply.put(new JSONObject().put("bname", venues.get(game.venueId).name).put("gmo", game.gmo).put("ready", game.ready));
            case "getbid":
                String bid = boardOf(game, did);
                return bid == null ? reply : reply.put(new JSONObject().put("id", bid));
            case "getasepzs":
                for (int i = 0; i < game.prizes.size(); i++)
                {
                    Prize prize = game.prizes.get(i);
                    JSONArray winners = new JSONArray();
                    for (String unm : prize.winners)
                    {
                        winners.put(new JSONObject().put("unm", unm));
                    }
                    reply.put(new JSONObject().put("pid", i + 1).put("ptxt", prize.text).put("cnt", prize.count).put("win", winners));
                }
                return reply;
            case "getloc":
                Venue venue = venues.get(game.venueId);
                return reply.put(new JSONObject().put("name", venue.name).put("lat", venue.lat).put("lon", venue.lon).put("thold", game.thold));
            case "createb":
                String newBid = boardOf(game, did);
                if (newBid == null)
                {
                    newBid = String.valueOf(boards.size() + 1);
                    boards.put(newBid, new String[] { game.id, did });
                }
                return reply.put(new JSONObject().put("bid", newBid).put("home", game.home).put("away", game.away)
                        .put("hscr", game.hscr).put("ascr", game.ascr));
            case "squares":
                int[] status = status(game);
                for (int i = 0; i < 25; i++)
                {
                    String[] play = i == 12 ? new String[] { "", "Free" } : game.plays.get(i < 12 ? i : i - 1);
                    reply.put(new JSONObject().put("team", play[0]).put("desc", play[1]).put("status", status[i]));
                }
                return reply;
            case "getscr":
                return reply.put(new JSONObject().put("hscr", game.hscr).put("ascr", game.ascr));
            case "gmowin":
                return reply.put(new JSONObject().put("gmo", game.gmo).put("win", bingo(status(game)) ? 1 : 0));
            case "upunm":
                String unm = p.get("unm");
                if (unm == null || unm.isEmpty())
                {
                    return response("EMPTY");
                }
                if (!unm.matches("[A-Za-z0-9]+"))
                {
                    return response("INVALID");
                }
                if (takenByAnother(unm, did))
                {
                    return response("EXISTS");
                }
                users.computeIfAbsent(did, d -> new ConcurrentHashMap<>()).put("unm", unm);
                return response("YES");
            case "updateu":
                if (p.get("unm") == null || takenByAnother(p.get("unm"), did))
                {
                    return response("NO");
                }
                Map<String, String> user = users.computeIfAbsent(did, d -> new ConcurrentHashMap<>());
                for (String key : new String[] { "unm", "e", "f", "l" })
                {
                    user.put(key, p.get(key) == null ? "" : p.get(key));
                }
                return response("YES");
            default:
                return response("NO");
        }
    }

    private static JSONArray response(String response) throws JSONException
    {
        return new JSONArray().put(new JSONObject().put("response", response));
    }

    private String boardOf(Game game, String did)
    {
        for (Map.Entry<String, String[]> board : boards.entrySet())
        {
            if (board.getValue()[0].equals(game.id) && board.getValue()[1].equals(did))
            {
                return board.getKey();
            }
        }
        return null;
    }

    private boolean takenByAnother(String unm, String did)
    {
        for (Map.Entry<String, Map<String, String>> user : users.entrySet())
        {
            if (!user.getKey().equals(did) && unm.equalsIgnoreCase(user.getValue().get("unm")))
            {
                return true;
            }
        }
        return false;
    }

    /** Each square's status: 1 where its play has happened, and always for the free centre. */
    private static int[] status(Game game)
    {
        int[] status = new int[25];
        for (int i = 0; i < 25; i++)
        {
            status[i] = i == 12 || game.happened.contains(i < 12 ? i : i - 1) ? 1 : 0;
        }
        return status;
    }

    /** True when a whole row, column or diagonal of the 5x5 board is marked. */
    private static boolean bingo(int[] status)
    {
        int diagonal = 0, antiDiagonal = 0;
        for (int a = 0; a < 5; a++)
        {
            int row = 0, column = 0;
            for (int b = 0; b < 5; b++)
            {
                row += status[a * 5 + b];
                column += status[b * 5 + a];
            }
            if (row == 5 || column == 5)
            {
                return true;
            }
            diagonal += status[a * 6];
            antiDiagonal += status[a * 4 + 4];
        }
        return diagonal == 5 || antiDiagonal == 5;
    }
}
