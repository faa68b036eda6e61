package com.zoho.desk.asap.kb.utils;

import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;

/**
 * What the knowledge-base screens ask of their list rows and of their host.
 */
public class KBFragmentContract {

    /**
     * The screen showing the rows: told of each tap.
     */
    public interface ListFragmentAdapterContract {
        void onArticleItemClicked(String articleId, String articleTitle);

        void onCategoryItemClicked(String categoryId, String categoryName);

        void onSearchHistoryItemClicked(String query);
    }

    /**
     * The host: opens what was tapped.
     */
    public interface ListFragmentActivityContract {
        /**
         * Both counts come as text, not numbers; the host parses them.
         */
        void kbSingleCategoryCase(String categoryTitle, String categoryId, String articlesCount, String sectionsCount);

        /**
         * Takes the whole entity, not just its id.
         */
        void openCategory(KBCategoryEntitiy category);

        void openArticle(KBArticleEntity article);
    }
}
