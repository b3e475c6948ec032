package lorvivik.ideappsolutions.com.ui.channels;

/**
 * Owned-channel list; unread counts are not shown.
 */
public class MisCanalesFragment extends ChannelListFragment {

    public MisCanalesFragment() {
        super(TipoCanal.MIS_CANALES, false);
    }
}
