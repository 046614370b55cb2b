// Stand-in for the mworld library's client world service: a World whose leaves are fetched from
// the server's WorldHostedService and cached, with the server's leaf changes forwarded.
package com.simsilica.mworld.net;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import com.jme3.network.Client;
import com.jme3.network.Message;
import com.jme3.network.MessageListener;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldGrids;

/**
 * The client's World: a leaf not in the cache is requested from the server and the caller waits
 * for it (callers are mostly worker threads). A change notice drops the leaf from the cache and
 * is passed to the listeners.
 */
public class WorldClientService extends AbstractClientService implements World {

    private static final int CACHE_SIZE = 1024;
    private static final long TIMEOUT_SECONDS = 30;

    private final Map<Long, Object> cache = new LinkedHashMap<Long, Object>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry( Map.Entry<Long, Object> eldest ) {
            return size() > CACHE_SIZE * 3;
        }
    };
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private final List<LeafChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final MessageListener<Client> messages = this::onMessage;

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        getClient().addMessageListener(messages, LeafMessage.class);
    }

    @Override
    public void terminate( ClientServiceManager s ) {
        getClient().removeMessageListener(messages, LeafMessage.class);
        for( Pending p : pending.values() ) {
            p.result.completeExceptionally(new IllegalStateException("Connection closed"));
        }
    }

    @Override
    public LeafData getLeaf( LeafId id ) {
        CellArray cells = fetch(id, LeafMessage.LEAF);
        return cells == null ? null : new LeafData(id, cells);
    }

    @Override
    public FluidData getFluid( LeafId id ) {
        CellArray cells = fetch(id, LeafMessage.FLUID);
        return cells == null ? null : new FluidData(id, cells);
    }

    @Override
    public LightData getLight( LeafId id ) {
        CellArray cells = fetch(id, LeafMessage.LIGHT);
        return cells == null ? null : new LightData(id, cells);
    }

    @Override
    public void addLeafChangeListener( LeafChangeListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeLeafChangeListener( LeafChangeListener l ) {
        listeners.remove(l);
    }

    private static long key( long leafId, byte kind ) {
        return leafId * 4 + kind;
    }

    protected CellArray fetch( LeafId id, byte kind ) {
        long key = key(id.getId(), kind);
        synchronized( cache ) {
            if( cache.containsKey(key) ) {
                Object cached = cache.get(key);
                return cached == null ? null : (CellArray)cached;
            }
        }
        // The request goes out only once its entry can be found: a reply that arrives while a
        // computeIfAbsent() is still running would find no entry and be dropped
        Pending created = new Pending();
        Pending p = pending.putIfAbsent(key, created);
        if( p == null ) {
            p = created;
            getClient().send(new LeafMessage(id.getId(), kind, true, 0, 0, null));
        }
        try {
            CellArray cells = p.result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            synchronized( cache ) {
                cache.put(key, cells);
            }
            return cells;
        } catch( Exception e ) {
            throw new RuntimeException("Error fetching leaf:" + id, e);
        } finally {
            pending.remove(key, p);
        }
    }

    protected void onMessage( Client source, Message m ) {
        LeafMessage msg = (LeafMessage)m;
        if( msg.getKind() == LeafMessage.CHANGED ) {
            synchronized( cache ) {
                for( byte kind = LeafMessage.LEAF; kind <= LeafMessage.LIGHT; kind++ ) {
                    cache.remove(key(msg.getLeafId(), kind));
                }
            }
            LeafChangeEvent event = new LeafChangeEvent(new LeafId(msg.getLeafId()));
            for( LeafChangeListener l : listeners ) {
                l.leafChanged(event);
            }
            return;
        }
        Pending p = pending.get(key(msg.getLeafId(), msg.getKind()));
        if( p != null ) {
            p.add(msg);
        }
    }

    /**
     * The parts of one requested leaf as they arrive.
     */
    private static class Pending {
        final CompletableFuture<CellArray> result = new CompletableFuture<>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int received;

        synchronized void add( LeafMessage msg ) {
            if( msg.getParts() == 0 ) {
                result.complete(null);
                return;
            }
            data.writeBytes(msg.getData());
            if( ++received < msg.getParts() ) {
                return;
            }
            Vec3i size = WorldGrids.LEAF_GRID.getSpacing();
            int[] cells = new int[size.x * size.y * size.z];
            try {
                Inflater inflater = new Inflater();
                inflater.setInput(data.toByteArray());
                byte[] bytes = new byte[cells.length * 4];
                int read = 0;
                while( read < bytes.length && !inflater.finished() ) {
                    int n = inflater.inflate(bytes, read, bytes.length - read);
                    if( n == 0 && inflater.needsInput() ) {
                        throw new DataFormatException("Truncated leaf data");
                    }
                    read += n;
                }
                inflater.end();
                ByteBuffer.wrap(bytes).asIntBuffer().get(cells);
                result.complete(new CellArray(size.x, size.y, size.z, cells));
            } catch( DataFormatException e ) {
                result.completeExceptionally(e);
            }
        }
    }
}
