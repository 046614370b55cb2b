package zenratia.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.SerializerRegistration;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.simsilica.mathd.Vec3d;

/**
 * The registrations a starting server sends its clients.
 */
public class NetClassesTest {

    @Test
    public void aServerStartedAfterAJoinSendsTheIdsInUse() {
        // Vec3d is registered here under its own id first.
        NetClasses.register();
        // Joining a server registers its list, which may give a class another id
        short joined = (short)31000;
        // Vec3d now has two registrations: its own and the one from the joined list.
        Serializer.registerClassForId(joined, Vec3d.class, new FieldSerializer());
        // The joined id must be the one left, since that is the id the server's clients would
        // already be using.
        NetClasses.dropDuplicates();
        List<SerializerRegistration> sent = Serializer.getSerializerRegistrations().stream()
                .filter(r -> r.getType() == Vec3d.class).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals(joined, sent.get(0).getId());
    }
}
