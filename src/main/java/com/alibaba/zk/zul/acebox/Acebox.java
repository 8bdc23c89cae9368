/*
 * A ZK input component whose text lives in InputElement and which adds editor settings (theme,
 * mode, wrap, readonly, gutter) plus selection and cursor state reported by the browser. The
 * setters store a changed value and send it through smartUpdate, while renderProperties sends
 * every field when the component is first drawn. service takes onSelect and onMove requests, saves
 * selText and selRange or position through those same setters, then posts the event to server
 * listeners. Any other command falls through to InputElement.
 */
package com.alibaba.zk.zul.acebox;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.zkoss.lang.Objects;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zul.impl.InputElement;

public class Acebox extends InputElement {
    static {
        addClientEvent(Acebox.class, "onSelect", 0);
        addClientEvent(Acebox.class, "onMove", 0);
    }

    private static final long serialVersionUID = 3761531092203057313L;
    /**
     * Carries no fields; it is created by the constructor and setValue and copied by clone.
     */
    private AuxInfo _auxinf;
    private String theme;
    private String mode;
    private String wrap;
    private String readonly;
    private String gutter;

    /**
     * The no-arg constructor seeds selText, selRange and position; the String constructor starts
     * with it.
     */
    private String selText; // selected text by onSelect event, ""
    /**
     * default as 0,0
     */
    private String selRange; // selected range as onSelect event
    /**
     * default as 0
     */
    private Integer position; // cursor position as onMove event

    public String getSelRange() {
        return selRange;
    }

    public void setSelRange(String sr) {
        // Each setter pushes to the client only when the value actually changes; service stores
        // client-reported values without pushing them back.
        if (!Objects.equals(selRange, sr)) {
            selRange = sr;
            this.smartUpdate("selRange", sr);
        }
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String tm) {
        if (!Objects.equals(theme, tm)) {
            theme = tm;
            this.smartUpdate("theme", tm);
        }
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String md) {
        if (!Objects.equals(mode, md)) {
            mode = md;
            this.smartUpdate("mode", md);
        }
    }

    public String getReadonly() {
        return readonly;
    }

    public void setReadonly(String ro) {
        if (!Objects.equals(readonly, ro)) {
            readonly = ro;
            this.smartUpdate("readonly", readonly);
        }
    }

    public String getGutter() {
        return gutter;
    }

    public void setGutter(String gt) {
        if (!Objects.equals(gutter, gt)) {
            this.gutter = gt;
            this.smartUpdate("gutter", gt);
        }
    }

    public String getSelText() {
        return selText;
    }

    public void setSelText(String st) {
        if (!Objects.equals(selText, st)) {
            selText = st;
            this.smartUpdate("selText", selText);
        }
    }

    public String getWrap() {
        return wrap;
    }

    public void setWrap(String w) {
        if (!Objects.equals(this.wrap, w)) {
            wrap = w;
            this.smartUpdate("wrap", wrap);
        }
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer pos) {
        if (!Objects.equals(position, pos)) {
            this.position = pos;
            this.smartUpdate("position", position);
        }
    }

    /**
     * Creates a text box with initial text.
     */
    public Acebox(String value) throws WrongValueException {
        // Seeds the selection defaults, then sets the text.
        this();
        // Runs after this() so the selection defaults exist before the text is set.
        setValue(value);
    }

    /**
     * Default constructor.
     */
    public Acebox() {
        initAuxInfo();
        selText = "";
        selRange = "0,0";
        position = 0;
    }

    public String getValue() throws WrongValueException {
        return getText();
    }

    public void setValue(String value) throws WrongValueException {
        initAuxInfo();
        this.setText(value);
    }

    // -- Component --//
    @Override
    public Object clone() {
        final Acebox clone = (Acebox) super.clone();
        // Copies AuxInfo so the clone and the original do not share one instance.
        if (this._auxinf != null)
            clone._auxinf = (AuxInfo) this._auxinf.clone();
        return clone;
    }

    @Override
    protected void renderProperties(ContentRenderer renderer) throws IOException {
        // Inherited properties such as the value are rendered first, then each editor field; null
        // fields are passed to render like any other value.
        super.renderProperties(renderer);
        render(renderer, "theme", this.theme);
        render(renderer, "mode", this.mode);
        render(renderer, "wrap", this.wrap);
        render(renderer, "readonly", this.readonly);
        render(renderer, "gutter", this.gutter);
        render(renderer, "position", this.position);
        render(renderer, "selText", this.selText);
        render(renderer, "selRange", this.selRange);
    }

    @Override
    public void service(AuRequest request, boolean everError) {
        final String cmd = request.getCommand();
        final Map<String, Object> data = request.getData();

        if (cmd.equals("onSelect")) {
            // Both values are cast to String; a missing key yields null, and null is then stored
            // as the new selection.
            final String newSelText = (String) data.get("selText");
            final String newSelRange = (String) data.get("selRange");

            // Turns off client updates so the setters' smartUpdate calls do not echo
            // browser-supplied values back to it; updates are turned on again before the event is
            // posted.
            disableClientUpdate(true);
            this.setSelText(newSelText);
            this.setSelRange(newSelRange);
            disableClientUpdate(false);
            // Posted after both setters, so a listener reading getSelText or getSelRange sees the
            // new selection.
            Events.postEvent(Event.getEvent(request));
        } else if (cmd.equals("onMove")) {
            // The position is cast to Integer, so the request must carry an integer under
            // "position".
            final Integer newPos = (Integer) data.get("position");

            disableClientUpdate(true);
            this.setPosition(newPos);
            disableClientUpdate(false);

            Events.postEvent(Event.getEvent(request));
        } else
            super.service(request, everError);
    }

    public String getZclass() {
        // Falls back to "z-acebox" unless a zclass has been set.
        return _zclass == null ? "z-acebox" : _zclass;
    }

    // -- for auxinf. --//
    private AuxInfo initAuxInfo() {
        if (_auxinf == null)
            _auxinf = new AuxInfo();
        return _auxinf;
    }

    // -- super --//
    protected Object coerceFromString(String value) throws WrongValueException {
        // Maps null to "" and returns any other string unchanged.
        return value != null ? value : "";
    }

    protected String coerceToString(Object value) {
        // Casts to String, so the value must be null or a String; null becomes "".
        return value != null ? (String) value : "";
    }

    // -- inner class, auxinf. --//
    private static class AuxInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = -7435162604674607298L;

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot be reached in practice because AuxInfo implements Cloneable, so
                // super.clone does not throw.
                throw new InternalError();
            }
        }
    }

}
