// Stand-in for the media engine library: the host that receives forwarded events.
package host;

public interface ExoHost {
}
