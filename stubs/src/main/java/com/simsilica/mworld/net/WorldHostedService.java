// Stand-in for the mworld library's hosted world service: serves the server World's leaves to the
// clients' WorldClientService and forwards leaf changes. Written from what the client needs.
package com.simsilica.mworld.net;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

import com.jme3.network.HostedConnection;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers LeafMessage requests from a World (on worker threads, since leaves may be generated)
 * and sends every leaf change to all connections.
 */
public class WorldHostedService extends AbstractHostedService {
    static Logger log = LoggerFactory.getLogger(WorldHostedService.class);

    /** Bytes of deflated cells per message, under jME's message size limit. */
    public static final int PART_SIZE = 24000;

    private final World world;
    private final ExecutorService workers = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "WorldHostedService");
        t.setDaemon(true);
        return t;
    });
    private final MessageListener<HostedConnection> requests = this::onRequest;
    private final LeafChangeListener changes = e -> getServer().broadcast(
            new LeafMessage(e.getLeafId().getId(), LeafMessage.CHANGED, false, 0, 0, null));

    public WorldHostedService( World world ) {
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        getServer().addMessageListener(requests, LeafMessage.class);
        world.addLeafChangeListener(changes);
    }

    @Override
    public void terminate( HostedServiceManager s ) {
        world.removeLeafChangeListener(changes);
        getServer().removeMessageListener(requests, LeafMessage.class);
        workers.shutdownNow();
    }

    protected void onRequest( HostedConnection conn, Message m ) {
        LeafMessage msg = (LeafMessage)m;
        if( !msg.isRequest() ) {
            return;
        }
        workers.execute(() -> {
            try {
                send(conn, msg.getLeafId(), msg.getKind());
            } catch( RuntimeException e ) {
                log.error("Error sending leaf:" + msg.getLeafId(), e);
            }
        });
    }

    protected void send( HostedConnection conn, long id, byte kind ) {
        LeafId leafId = new LeafId(id);
        CellArray cells = null;
        if( kind == LeafMessage.LEAF ) {
            LeafData leaf = world.getLeaf(leafId);
            cells = leaf == null ? null : leaf.getRawCells();
        } else if( kind == LeafMessage.FLUID ) {
            FluidData fluid = world.getFluid(leafId);
            cells = fluid == null ? null : fluid.getRawCells();
        } else if( kind == LeafMessage.LIGHT ) {
            LightData light = world.getLight(leafId);
            cells = light == null ? null : light.getRawCells();
        }
        if( cells == null ) {
            conn.send(new LeafMessage(id, kind, false, 0, 0, null));
            return;
        }
        byte[] data = deflate(cells.getArray());
        int parts = (data.length + PART_SIZE - 1) / PART_SIZE;
        for( int i = 0; i < parts; i++ ) {
            byte[] part = Arrays.copyOfRange(data, i * PART_SIZE, Math.min(data.length, (i + 1) * PART_SIZE));
            conn.send(new LeafMessage(id, kind, false, i, parts, part));
        }
    }

    protected static byte[] deflate( int[] cells ) {
        ByteBuffer bytes = ByteBuffer.allocate(cells.length * 4);
        bytes.asIntBuffer().put(cells);
        Deflater deflater = new Deflater();
        deflater.setInput(bytes.array());
        deflater.finish();
        byte[] buffer = new byte[bytes.capacity() + 1024];
        int size = 0;
        while( !deflater.finished() ) {
            size += deflater.deflate(buffer, size, buffer.length - size);
        }
        deflater.end();
        return Arrays.copyOf(buffer, size);
    }
}
