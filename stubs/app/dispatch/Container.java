// Stand-in for the media engine library: container holding a source's content.
package app.dispatch;

public class Container {
    public Object content;

    public Container(Object content) {
        this.content = content;
    }
}
