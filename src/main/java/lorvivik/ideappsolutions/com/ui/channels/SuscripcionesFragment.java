package lorvivik.ideappsolutions.com.ui.channels;

/**
 * Subscribed-channel list, showing unread message counts.
 */
public class SuscripcionesFragment extends ChannelListFragment {

    public SuscripcionesFragment() {
        super(TipoCanal.SUSCRIPCIONES, true);
    }
}
