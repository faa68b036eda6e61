/*
 * Shows a community topic and its comments as one scrolling list. Row 0 holds the topic, then come
 * a comments header when comments exist, the comments in list order, an optional loading row and a
 * footer. getItemCount and getItemViewType work out this layout from the comments list and the
 * loading flag, and onBindNormalItemView uses the same offsets, so while comments exist the
 * comment at index i sits at row i + 2. updateComments swaps in a fresh copy of the list and picks
 * the narrowest change notification it can. Edit, delete and reply choices from each row's popup
 * menu go to the contract, and with no contract set a choice does nothing.
 */
package com.zoho.desk.asap.asap_community.topicdetails;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicCommentEntity;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicEntity;
import com.zoho.desk.asap.asap_community.utils.CommentsTextView;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.asap_community.utils.CommunityUtil;
import com.zoho.desk.asap.asap_community.utils.ZDPCommunityConfiguration;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.utils.DeskAttachmentUtil;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.common.ZohoDeskCommonUtil;
import com.zoho.desk.richtexteditorjava.ZDEditorUtils;
import com.zoho.desk.richtexteditorjava.ZDRichTextEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TopicDetailsAdapter extends CommunityLoadMoreAdapter {
    /**
     * View type codes are HEADER 2, COMMENTS_HEADER 3, COMMENT 0, LOADING 102 and FOOTER 103. They
     * must stay distinct because getItemViewType and onCreateNormalItemViewHolder dispatch on
     * them.
     */
    private static final int HEADER = 2;
    /**
     * Reassigned on every header bind, so it holds the most recently bound header holder.
     */
    private TopicHeaderHolder headerHolder;
    private ZDPCommunityConfiguration communityConfig;
    /**
     * May be null. The header row then stays in the list but is left unbound.
     */
    public CommunityTopicEntity topic;
    /**
     * Replaced rather than changed in place: updateComments assigns a new copy, so later edits to
     * the caller's list do not reach the adapter.
     */
    public List<CommunityTopicCommentEntity> comments = new ArrayList<>();
    Context context;
    private ZohoDeskPrefUtil prefUtil;
    HashMap<String, String> attachmentNames;
    String topicId;
    public boolean isRefreshing = false;
    LayoutInflater inflater;

    /**
     * Read once, when a header holder is built. It must be set before the header row is first
     * created, or that holder keeps the old value.
     */
    public ZDEditorUtils.OnPageFinishedListener pageFinishedListener;
    /**
     * May be null, in which case menu clicks are consumed and nothing happens.
     */
    public CommunityFragmentContract.TopicDetailsFragmentAdapterContract contract;
    private static final int COMMENT = 0;
    /**
     * When true, neither the topic nor any comment shows its action menu button.
     */
    public boolean readOnly = false;
    /**
     * Together with the configuration, decides whether top-level comments offer a Reply item.
     */
    private boolean allowReply = true;
    private static final int LOADING = 102;
    private static final int FOOTER = 103;
    private static final int COMMENTS_HEADER = 3;
    private String accentColorHex;

    public TopicDetailsAdapter(RecyclerView rv, DeskLoadmoreAdapter.OnLoadMoreListener loadMoreListener, CommunityTopicEntity topic, Context context, HashMap<String, String> attachmentNames, String topicId, boolean readOnly, boolean allowReply) {
        super(context, rv, loadMoreListener);
        this.context = context;
        prefUtil = ZohoDeskPrefUtil.getInstance(context);
        inflater = LayoutInflater.from(context);
        this.attachmentNames = attachmentNames;
        this.topicId = topicId;
        this.topic = topic;
        this.readOnly = readOnly;
        // Keeps only the low 24 colour bits and prints them as six hex digits, which drops alpha:
        // 0xFF3366CC becomes "#3366CC".
        accentColorHex = String.format("#%06X", (0xFFFFFF & DeskCommonUtil.getInstance().getAccentColor(context)));
        // A null configuration is treated everywhere below as allowing every edit, delete and
        // reply action.
        communityConfig = CommunityUtil.getInstance().configuration;
        this.allowReply = allowReply;
    }


    /**
     * position is the list index of one newly added comment, or -1. Adding 2 turns it into the
     * adapter row past both headers, so comment 4 of 6 inserts row 6. Going from empty to
     * non-empty inserts rows from 1 on, covering the comments header plus every comment, so 3
     * comments insert rows 1 to 4. Other growth inserts only the new tail: 3 to 5 comments inserts
     * 2 rows at row 5. Any other change, shrinking included, falls back to a full refresh.
     */
    public void updateComments(List<CommunityTopicCommentEntity> comments, int position) {
        int oldSize = this.comments.size();
        this.comments = new ArrayList<>(comments);
        // Sizes the view cache to the full row count, so every row's view can stay cached while
        // off screen.
        mRecyclerView.setItemViewCacheSize(getItemCount());

        if (position != -1 && position +  2 < getItemCount()) {
            notifyItemInserted(position + 2);
        } else if (oldSize == 0 && comments.size() > 0) {
            notifyItemRangeInserted(1, comments.size() + 1);
        } else if (comments != null && oldSize < comments.size()) {
            notifyItemRangeInserted(oldSize + 2, comments.size() - oldSize);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Row count is optional loading row + topic header (kept, unbound, while the topic is null)
        // + comments header (only when comments exist) + comments + footer. With 3 comments and
        // not loading, that is 1 + 1 + 3 + 1 = 6 rows. While loading it is 7 rows.
        return ((isLoading() ? 1 : 0) + 1) + (comments.size() > 0 ? 1 : 0) + comments.size() + 1;
    }

    /**
     * The order of the tests matters. When not loading, the last row also matches the loading
     * formula, so the footer test must come first. With 3 comments and no loading, row 5 matches
     * both and returns FOOTER. While loading, row 5 is LOADING and the footer moves to row 6. With
     * no comments while loading, the three rows are header, loading and footer.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return HEADER;
        } else if(position == getItemCount()-1) {
            return FOOTER;
        } else if(comments.size() > 0 && position == 1) {
            return COMMENTS_HEADER;
        }else if(comments.isEmpty() && isLoading() && position == 1) {
            return LOADING;
        } else if(position == comments.size()+1+ (comments.size() > 0 ? 1 : 0)) {
            return LOADING;
        } else {
            return COMMENT;
        }
    }

    /**
     * Keeps the attached RecyclerView so updateComments can resize its view cache.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * Binds each row by its view type. The header gets the topic, the comments header gets
     * nothing, and any other type is treated as a comment row.
     */
    @Override
    public void onBindNormalItemView(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == HEADER) {
            // Stored before the null check, so the field is set even while the topic is still
            // absent.
            headerHolder = ((TopicHeaderHolder) holder);
            if(topic == null) {
                return;
            }
            // Rendering sets the attachments list's visibility. The parent container is then
            // hidden and shown again only if the list ended up visible.
            DeskAttachmentUtil.renderAttachmentsList(context, headerHolder.attachments, topic.getAttachments(), topic.getId(), null, 2);
            headerHolder.attachmentsParent.setVisibility(View.GONE);
            if (headerHolder.attachments.getVisibility() == View.VISIBLE) {
                headerHolder.attachmentsParent.setVisibility(View.VISIBLE);
            }
            String type = topic.getType();

            headerHolder.levelIcon.setVisibility(View.VISIBLE);
            headerHolder.levelIcon.setImageResource(CommunityUtil.getInstance().getTopicTypeIcon(type));
            boolean isContentPending = false;
            // Content goes into the editor only while it is not yet marked loaded.
            // isContentPending records this so the owner menu can appear before loading finishes.
            // With neither pending nor loaded content, that menu stays hidden.
            if(!topic.isContentLoaded() && topic.getContent() != null) {
                headerHolder.summaryEditor.setThreadContent(topic.getContent(),true);
                headerHolder.creatorImage.setVisibility(View.GONE);
                headerHolder.creatorLogo.setVisibility(View.GONE);
                isContentPending = true;
            }

            DeskCommonUtil.showLogoText(context, topic.getCreator().getName(), headerHolder.creatorImage, headerHolder.creatorLogo, topic.getCreator().getPhotoURL(), topic.getId(), currentToken);
            headerHolder.subjectText.setText(topic.getSubject());
            headerHolder.ownerName.setText(topic.getCreator().getName());
            long inMilSecs = DeskCommonUtil.getInstance().getDisplayTime(context, topic.getCreatedTime());
            headerHolder.updateDays.setText(DeskCommonUtil.getInstance().calculateTimeElapsed(context, inMilSecs, false));
            headerHolder.statusText.setVisibility(View.GONE);
            // The label becomes a string resource name, with spaces replaced by underscores. "In
            // Progress" looks up "DeskPortal.Community.topic_status_In_Progress". If no resource
            // matches, the text shown is "In_Progress".
            if(topic.getLabel() != null && !topic.getLabel().equals("NOSTATUS")) {
                String key = "DeskPortal.Community.topic_status_".concat(topic.getLabel().replace(" ","_"));
                int status = context.getResources().getIdentifier(key,"string",context.getPackageName());
                headerHolder.statusText.setText(status != 0 ? context.getString(status) : topic.getLabel().replace(" ","_"));
                headerHolder.statusText.setVisibility(View.VISIBLE);
            }

            // A new menu is built on every bind. Each item appears only where the configuration
            // allows it, or always when the configuration is null.
            PopupMenu popupMenu = new PopupMenu(context, headerHolder.moreAction);
            if(communityConfig == null || communityConfig.isTopicEditAllowed()) {
                popupMenu.getMenu().add(1, R.id.edit, 1, R.string.DeskPortal_Options_edit);
            }
            if(communityConfig == null || communityConfig.isTopicDeleteAllowed()) {
                popupMenu.getMenu().add(1, R.id.delete, 2, R.string.DeskPortal_Options_delete);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if(contract != null) {
                        if(item.getItemId() == R.id.delete) {
                            // Topic deletion reuses the comment callback: the topic id stands in
                            // as the comment id, with no reply id and row 0.
                            contract.deleteComment(topic.getId(),null, 0);
                        } else if(item.getItemId() == R.id.edit) {
                            // A position of -1 marks the topic rather than a comment.
                            contract.editComment(topic, -1);
                        }
                    }
                    return true;
                }
            });
            headerHolder.moreAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
            // INVISIBLE keeps the button's space in the header. It is shown only to the signed-in
            // creator, outside read-only mode, once content is pending or loaded, and when edit or
            // delete is permitted.
            headerHolder.moreAction.setVisibility(View.INVISIBLE);
            if(prefUtil.isUserSignedIn()) {
                if(topic.getCreator() != null && Long.valueOf(topic.getCreator().getId()).longValue() == Long.valueOf(prefUtil.getCurrentUserID()).longValue()) {
                    boolean isLayoutVisible = !readOnly;
                    if (isLayoutVisible && (isContentPending || topic.isContentLoaded())) {
                        isLayoutVisible = communityConfig == null || communityConfig.isTopicEditAllowed() || communityConfig.isTopicDeleteAllowed();
                        if(isLayoutVisible) {
                            headerHolder.moreAction.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }  else if(getItemViewType(position) == COMMENTS_HEADER) {

        } else {
            // Any row that is neither the header nor the comments header is cast to CommentHolder
            // here.
            CommentHolder viewHolder = (CommentHolder) holder;
            // Comments follow the topic header and the comments header
            CommunityTopicCommentEntity comment =this.comments.get(position - 2);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemLayout.getLayoutParams();
            // Both branches set every margin and padding they touch because holders are recycled.
            // Without this, a reply's 32dp indent and zero top margin would carry over to a
            // top-level comment later bound into the same holder.
            if (comment.isReply()) {
                params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
                viewHolder.itemLayout.setPadding(ZohoDeskCommonUtil.dpToPx(context,32), viewHolder.itemLayout.getPaddingTop(), viewHolder.itemLayout.getPaddingRight(), viewHolder.itemLayout.getPaddingBottom());
                viewHolder.topSeparator.setVisibility(View.VISIBLE);
            } else {
                params.setMargins(params.leftMargin, ZohoDeskCommonUtil.dpToPx(context,8), params.rightMargin, 0);
                viewHolder.itemLayout.setPadding(ZohoDeskCommonUtil.dpToPx(context,16), ZohoDeskCommonUtil.dpToPx(context,8), viewHolder.itemLayout.getPaddingRight(), viewHolder.itemLayout.getPaddingBottom());
                viewHolder.topSeparator.setVisibility(View.GONE);
            }
            DeskCommonUtil.showLogoText(context, comment.getCreator().getName(), viewHolder.creatorImage, viewHolder.creatorLogo, comment.getCreator().getPhotoURL(), comment.getId(), currentToken);
            viewHolder.riseTime.setText(DeskCommonUtil.getInstance().getDisplayTimeString(context,comment.getCreatedTime()));

            // From Lollipop on, the rich-text editor shows the HTML. Older versions use the plain
            // CommentsTextView with a collapse control, whose views are looked up only on those
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.commentEditor.setThreadContent(comment.getContent(),true);
            } else {
                String content = comment.getContent();
                // A recycled holder starts without the "show more" control of its last comment.
                viewHolder.descriptionLayout.setVisibility(View.GONE);
                viewHolder.showMore.setVisibility(View.VISIBLE);
                // Registered before setText, so it is in place when the new text is laid out. Past
                // 5 lines the show-more area appears. Tapping it raises the line cap to the
                // current count plus 3 and hides the control.
                viewHolder.description.setOnLayoutListener(new CommentsTextView.OnLayoutListener() {
                    @Override
                    public void onLayout(CommentsTextView tv) {

                        Layout layout = tv.getLayout();
                        if(layout != null && layout.getLineCount() > 5) {
                            viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
                            viewHolder.showMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    viewHolder.description.setTag("expandable");
                                    tv.setMaxLines(tv.getLineCount()+3);
                                    viewHolder.showMore.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });

                viewHolder.description.setText(Html.fromHtml(comment.getContent()));
            }

            viewHolder.riserName.setText(comment.getCreator().getName());
            // Comment attachments are keyed by the topic id and the comment's own id. The
            // container then follows the list's visibility, as in the header.
            DeskAttachmentUtil.renderAttachmentsList(context, viewHolder.attachments, comment.getAttachments(), topicId, comment.getId(), 3);
            viewHolder.attachmentsContainer.setVisibility(View.GONE);
            if (viewHolder.attachments.getVisibility() == View.VISIBLE) {
                viewHolder.attachmentsContainer.setVisibility(View.VISIBLE);
            }
            // A non-empty commentId greater than 0 marks this entry as a reply. The tags then hold
            // the parent comment id and the entry's own id, while a top-level comment tags its own
            // id with -1 as the reply id. Long.valueOf throws NumberFormatException on a
            // non-numeric commentId.
            if (!TextUtils.isEmpty(comment.getCommentId()) && Long.valueOf(comment.getCommentId()) > 0) {
                viewHolder.moreAction.setTag(R.id.comment_id, comment.getCommentId());
                viewHolder.moreAction.setTag(R.id.reply_id, comment.getId());
            } else {
                viewHolder.moreAction.setTag(R.id.comment_id, comment.getId());
                viewHolder.moreAction.setTag(R.id.reply_id, -1);
            }
            // Signed-out users and read-only mode get no menu button at all.
            if (prefUtil.isUserSignedIn() && !readOnly){
                PopupMenu popupMenu = new PopupMenu(context, viewHolder.moreAction);
                boolean isMenuVisible = false;
                // Reply is offered only on top-level comments, and only when both the
                // configuration and allowReply permit it.
                if (!comment.isReply() && (communityConfig == null || communityConfig.isReplyAllowed()) && allowReply) {
                    popupMenu.getMenu().add(1, R.id.reply, 1, R.string.DeskPortal_Options_comment);
                    isMenuVisible = true;
                }
                // Edit and delete are limited to the comment's own creator.
                if(comment.getCreator() != null && Long.valueOf(comment.getCreator().getId()).equals(Long.valueOf(prefUtil.getCurrentUserID()))) {

                    if(communityConfig == null || communityConfig.isReplyEditAllowed()) {
                        popupMenu.getMenu().add(1, R.id.edit, 2, R.string.DeskPortal_Options_edit);
                        isMenuVisible = true;
                    }
                    if(communityConfig == null || communityConfig.isReplyDeleteAllowed()) {
                        popupMenu.getMenu().add(1, R.id.delete, 3, R.string.DeskPortal_Options_delete);
                        isMenuVisible = true;
                    }

                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A positive parent id marks a reply, as in the tags above. replyId stays
                        // null for top-level comments, so delete targets the whole comment.
                        String commentId = "";
                        String replyId = null;
                        // Recomputes the same ids as the tags, at click time, from the comment
                        // captured at bind.
                        if (!TextUtils.isEmpty(comment.getCommentId()) && Long.valueOf(comment.getCommentId()) > 0) {
                            commentId = comment.getCommentId();
                            replyId = comment.getId();
                        } else {
                            commentId = comment.getId();
                        }
                        if(contract != null) {
                            if (item.getItemId() == R.id.delete) {
                                // position is the adapter row captured at bind time, not the index
                                // in the comments list.
                                contract.deleteComment(commentId, replyId, position);
                            } else if (item.getItemId() == R.id.edit) {
                                contract.editComment(comment, position);
                            } else if (item.getItemId() == R.id.reply) {
                                // Reply exists only on top-level comments, so here commentId is
                                // always the comment's own id.
                                contract.commentReply(commentId);
                            }
                        }
                        return true;
                    }
                });

                viewHolder.moreAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.show();
                    }
                });
                // The button is hidden entirely when no item was added, so an empty menu never
                // opens.
                if(isMenuVisible) {
                    viewHolder.moreAction.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.moreAction.setVisibility(View.GONE);
                }
            } else {
                viewHolder.moreAction.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Builds holders by view type: the topic header, the comments header, and the comment layout
     * for every other type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateNormalItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == HEADER) {
            View view = inflater.inflate(R.layout.layout_topic_details, parent, false);
            holder = new TopicHeaderHolder(view);
            // Tints the status badge with the accent colour. The badge's background must be a
            // GradientDrawable for this cast to succeed.
            GradientDrawable background = (GradientDrawable)((TopicHeaderHolder) holder).statusText.getBackground();
            background.setColor(DeskCommonUtil.getInstance().getAccentColor(context));
            ((TopicHeaderHolder) holder).statusText.setBackground(background);

        } else if (viewType == COMMENTS_HEADER) {
            View view = inflater.inflate(R.layout.layout_comments_header, parent, false);
            holder = new CommentsHeaderHolder(view);
        } else {
            View view = inflater.inflate(R.layout.layout_topic_comment_holder, parent, false);
            holder = new CommentHolder(view);
        }
        return holder;
    }

    /**
     * An inner class, so it reads the adapter's context and pageFinishedListener when it is
     * constructed.
     */
    final class TopicHeaderHolder extends RecyclerView.ViewHolder {
        LinearLayout attachmentsParent;
        LinearLayout attachments;
        TextView ownerName, updateDays, statusText, subjectText, creatorLogo;
        ZDRichTextEditor summaryEditor;
        ImageView moreAction, creatorImage, levelIcon;

        TopicHeaderHolder(View itemView) {
            super(itemView);
            attachmentsParent = itemView.findViewById(R.id.desk_forum_attachments_parent);
            attachments = itemView.findViewById(R.id.desk_forum_attachments);
            ownerName = itemView.findViewById(R.id.desk_community_tpoics_owner_name);
            updateDays = itemView.findViewById(R.id.desk_community_tpoics_update_days);
            statusText = itemView.findViewById(R.id.desk_community_tpoics_view_page_status);
            subjectText = itemView.findViewById(R.id.desk_community_topics);
            creatorLogo = itemView.findViewById(R.id.desk_community_topics_creator_logo);
            levelIcon = itemView.findViewById(R.id.desk_community_topics_level);
            // Tints the type-icon background with the layout colour, using the setter that fits
            // the drawable's class. Drawables of any other kind are used untinted.
            android.graphics.drawable.Drawable typeBackground = context.getResources().getDrawable(R.drawable.bg_topic_type);
            if (typeBackground instanceof android.graphics.drawable.ShapeDrawable) {
                ((android.graphics.drawable.ShapeDrawable) typeBackground).getPaint().setColor(DeskCommonUtil.getInstance().getDeskLayoutColor(context));
            } else if (typeBackground instanceof android.graphics.drawable.GradientDrawable) {
                ((android.graphics.drawable.GradientDrawable) typeBackground).setColor(DeskCommonUtil.getInstance().getDeskLayoutColor(context));
            } else if (typeBackground instanceof android.graphics.drawable.ColorDrawable) {
                ((android.graphics.drawable.ColorDrawable) typeBackground).setColor(DeskCommonUtil.getInstance().getDeskLayoutColor(context));
            }
            levelIcon.setBackground(typeBackground);
            summaryEditor = itemView.findViewById(R.id.topicsSummary);
            // Web view settings are applied before the page-finished listener is attached.
            DeskCommonUtil.getInstance().setWebViewProps(context, summaryEditor);
            summaryEditor.setOnPagefinishedListener(pageFinishedListener);
            creatorImage = itemView.findViewById(R.id.desk_community_topics_creator_image);
            moreAction = itemView.findViewById(R.id.more_action);
        }
    }

    /**
     * Holds one comment row's views. onBindNormalItemView fills them afresh on each bind, since
     * one holder serves many comments over time.
     */
    public final class CommentHolder extends RecyclerView.ViewHolder {

        CommentsTextView description;
        TextView riserName;
        ZDRichTextEditor commentEditor;
        TextView riseTime;
        LinearLayout attachments;
        View attachmentsContainer;
        ImageView creatorImage;
        TextView creatorLogo;
        View moreAction;
        ConstraintLayout itemLayout;
        View descriptionLayout;
        View showMore;

        View topSeparator;
        public CommentHolder(View itemView) {
            super(itemView);
            // The root view must be a ConstraintLayout, and bind also casts its layout params to
            // RecyclerView.LayoutParams.
            itemLayout = (ConstraintLayout) itemView;
            riserName = itemView.findViewById(R.id.desk_community_topics_comments_riser_name);
            riseTime = itemView.findViewById(R.id.desk_community_topics_comments_rise_time);
            commentEditor = itemView.findViewById(R.id.desk_community_topics_comments);

            DeskCommonUtil.getInstance().setWebViewProps(context, commentEditor);
            creatorLogo = itemView.findViewById(R.id.desk_community_topics_comment_creator_logo);
            creatorImage = itemView.findViewById(R.id.desk_community_topics_comments_creator_image);
            attachments = itemView.findViewById(R.id.desk_forum_comment_attachments);
            attachmentsContainer = itemView.findViewById(R.id.desk_forum_comment_attachments_container);


            int[] attrs = {R.attr.deskLayoutColor};
            context.obtainStyledAttributes(attrs).recycle();
            // Found only before Lollipop and null otherwise, matching the SDK check in bind that
            // decides which views are used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                description = itemView.findViewById(R.id.comments_description);
                descriptionLayout = itemView.findViewById(R.id.description_layout);
                showMore = itemView.findViewById(R.id.show_more);
            }

            moreAction = itemView.findViewById(R.id.desk_sdk_more_action);

            // Shown only for replies, where it separates the reply from the row above.
            topSeparator = itemView.findViewById(R.id.top_seperator);
        }
    }

    /**
     * Holds no view references, because bind leaves the comments header row untouched.
     */
    static final class CommentsHeaderHolder extends RecyclerView.ViewHolder{

        CommentsHeaderHolder(View itemView) {
            super(itemView);
        }
    }

}
