/*
 * Builds the row view for each node of a tree of remote content. Each row shows the item's label
 * and icon glyph, plus an arrow once the node has children. Items that are not directories also
 * get a download icon, whose click hands the tree node to the hosting RemoteContentActivity. The
 * arrow view is kept in a field so toggle can switch its glyph when the node opens or closes, so
 * createNodeView must run before toggle.
 */
package io.ext.medinvention.dafangcam.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import io.ext.medinvention.dafangcam.R;
import io.ext.medinvention.dafangcam.activity.RemoteContentActivity;
import io.ext.medinvention.dafangcam.util.RemoteDirectory;
import io.ext.medinvention.dafangcam.util.RemoteNode;

public class TreeHolder extends TreeNode.BaseNodeViewHolder<TreeHolder.IconTreeItem> {
    /**
     * Set by createNodeView and read by toggle.
     */
    private PrintView arrowView;

    public TreeHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.tree_node, null, false);

        ((TextView) view.findViewById(R.id.nodeValue)).setText(value.text);
        ((PrintView) view.findViewById(R.id.nodeIcon)).setIconText(context.getResources().getString(value.icon));

        arrowView = (PrintView) view.findViewById(R.id.openIcon);

        // Nodes without children never have the arrow made visible here.
        if (node.getChildren().size() > 0)
            arrowView.setVisibility(View.VISIBLE);

        PrintView downloadIcon = (PrintView) view.findViewById(R.id.iconDownload);
        // Every entry that is not a RemoteDirectory (RemoteFile, RemoteImage, RemoteVideo) gets a
        // clickable download icon.
        if (!(value.node instanceof RemoteDirectory)) {
            downloadIcon.setVisibility(View.VISIBLE);
            downloadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RemoteContentActivity)context).download(node);
                }
            });
        }

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // When active is true the down arrow is shown, and when false the right arrow.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    /**
     * Value carried by each tree node: a string resource id holding the icon glyph, the shown
     * label, and the remote entry the row stands for.
     */
    public static class IconTreeItem {
        public int icon;
        public String text;
        public RemoteNode node;

        public IconTreeItem(int icon, String text, RemoteNode node) {
                this.icon = icon;
                this.text = text;
                this.node = node;
        }
    }

    public interface Node {
    }
}
