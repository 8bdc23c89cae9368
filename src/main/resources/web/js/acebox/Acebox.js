/* Acebox.js: the client half of com.alibaba.zk.zul.acebox.Acebox, an ACE editor in one div.
    position and selRange ("start,end") are character offsets in the whole text. The widget keeps
    its own copies of what it fires, so a reply with the same value changes nothing.
*/
(function () {
    // How each property reaches the editor; bind_ applies them in this order.
    var _props = {
        _value: function (ed, v) {
            if (ed.getValue() != v)
                ed.setValue(v, -1);
        },
        theme: function (ed, v) {
            ed.setTheme('ace/theme/' + v);
        },
        mode: function (ed, v) {
            ed.session.setMode('ace/mode/' + v);
        },
        wrap: function (ed, v) {
            ed.session.setUseWrapMode(v == 'true');
        },
        readonly: function (ed, v) {
            ed.setReadOnly(v === true || v == 'true');
        },
        gutter: function (ed, v) {
            ed.renderer.setShowGutter(v != 'false');
        },
        position: function (ed, v) {
            ed.selection.moveToPosition(ed.session.doc.indexToPosition(v));
        },
        selRange: function (ed, v) {
            var r = v.split(','), doc = ed.session.doc;
            if (r[0] != r[1]) // an empty range selects nothing and leaves the cursor
                ed.selection.setRange({start: doc.indexToPosition(+r[0]), end: doc.indexToPosition(+r[1])});
        }
    },
    _define = {selText: null};

    for (var nm in _props)
        _define[nm] = (function (apply) {
            return function (v) {
                var ed = this._editor;
                if (ed) {
                    this._applying = true; // what the server sets is not fired back
                    apply(ed, v);
                    this._applying = false;
                }
            };
        })(_props[nm]);

acebox.Acebox = zk.$extends(zul.Widget, {
    __value: '',

    $define: _define,

    redraw: function (out) {
        out.push('<div', this.domAttrs_(), '></div>');
    },
    bind_: function () {
        this.$supers(acebox.Acebox, 'bind_', arguments);
        var wgt = this,
            ed = this._editor = ace.edit(this.$n()),
            sel = ed.selection,
            doc = ed.session.doc;
        for (var nm in _props) {
            var v = this['_' + nm];
            if (v != null)
                _props[nm](ed, v);
        }

        ed.on('blur', function () {
            var v = ed.getValue();
            if (v != wgt.__value)
                wgt.fire('onChange', {value: wgt.__value = v});
        });
        sel.on('changeSelection', function () {
            var r = sel.getRange(),
                sr = doc.positionToIndex(r.start) + ',' + doc.positionToIndex(r.end);
            if (sr != wgt._selRange) {
                wgt._selRange = sr;
                wgt._selText = ed.getSelectedText();
                if (!wgt._applying)
                    wgt.fire('onSelect', {selText: wgt._selText, selRange: sr});
            }
        });
        sel.on('changeCursor', function () {
            var p = doc.positionToIndex(sel.getCursor());
            if (p != wgt._position) {
                wgt._position = p;
                if (!wgt._applying)
                    wgt.fire('onMove', {position: p});
            }
        });
    },
    unbind_: function () {
        this._editor.destroy();
        this._editor = null;
        this.$supers(acebox.Acebox, 'unbind_', arguments);
    }
});
})();
