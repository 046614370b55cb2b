package zenratia.net;

import com.jme3.network.message.SerializerRegistrationsMessage;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.LargeGridCell;
import com.simsilica.bpos.LargeObject;
import com.simsilica.es.net.EntitySerializers;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.net.LeafMessage;

import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.Holding;
import zenratia.es.MovementInput;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.es.OwnedBy;
import zenratia.world.es.WorldSeed;

/**
 * Registers every class the game sends with jME's Serializer, always in the same order, before a
 * server or a client is made. A server sends its registrations to its clients and locks the
 * registry when it starts; registering again keeps each class's id, so the lock is lifted here
 * for the next server or client of this JVM. The server's registrations message itself has fixed
 * ids: a client must read it before it knows the server's ids, and the ids counted out on each
 * side differ as soon as the two sides have registered other classes in another order.
 */
public class NetClasses {

    public static synchronized void register() {
        // Lifted before any registering, or the calls below are refused once a server has started
        // in this JVM.
        Serializer.setReadOnly(false);
        // Ids 32001 to 32003 are fixed by hand and must not be given to any other class.
        Serializer.registerClassForId((short)32001, SerializerRegistrationsMessage.Registration.class, new FieldSerializer());
        Serializer.registerClassForId((short)32002, SerializerRegistrationsMessage.Registration[].class, new ArraySerializer());
        Serializer.registerClassForId((short)32003, SerializerRegistrationsMessage.class, new FieldSerializer());
        // Everything from here gets ids counted out in call order, so client and server must run
        // the same sequence.
        EntitySerializers.initialize();
        Serializer.registerClasses(BodyFrameMessage.class, LeafMessage.class);
        FieldSerializer fields = new FieldSerializer();
        // Adding, removing or reordering an entry changes the ids of every entry after it, so both
        // sides must be built from the same list. One FieldSerializer serves every entry.
        for( Class<?> type : new Class<?>[] {Vec3d.class, Vec3i.class, Quatd.class, MovementInput.class,
                WorldSeed.class, SpawnPosition.class, ShapeInfo.class, Mass.class,
                BodyPosition.class, LargeObject.class, LargeGridCell.class,
                Holding.class, ObjectFocus.class, ObjectName.class,
                ClaimArea.class, ClaimMarker.class, OwnedBy.class} ) {
            Serializer.registerClass(type, fields);
        }
    }

    /**
     * Keeps one entry a class in the registry's list, the one in use: registering again (here, in
     * the network services' constructors, or a joined server's list) leaves the older entries in
     * it, and a starting server sends its clients that list.
     */
    public static synchronized void dropDuplicates() {
        // A registration stays only if it is the one now found for its type, so each class is
        // listed once.
        Serializer.getSerializerRegistrations().removeIf(r -> Serializer.getExactSerializerRegistration(r.getType()) != r);
    }
}
