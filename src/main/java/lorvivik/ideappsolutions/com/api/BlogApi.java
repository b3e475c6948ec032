/*
 * Loads the blog screen data with one GET to blog-posts. The response's "data" object is split
 * into an optional featured post, a category list and a post list, and all three go to
 * ListListener together. A failed request or any parsing exception reports false with three nulls.
 * Exceptions thrown by the listener on the success path are caught and dropped.
 */
package lorvivik.ideappsolutions.com.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lorvivik.ideappsolutions.com.framework.HttpAuth;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.BlogCategory;
import lorvivik.ideappsolutions.com.models.BlogPost;

public class BlogApi
{
    public static void list(final ListListener listener)
    {
        String url = App.buildApiUrl("blog-posts", null);

        HttpAuth.get(url, (bool, returnData) ->
        {
            // Transport failure or an empty body ends the call before any parsing.
            if (!bool || returnData == null)
            {
                listener.onComplete(false, null, null, null);
                return;
            }

            BlogPost featuredBlogPost;
            ArrayList<BlogCategory> blogCategories;
            ArrayList<BlogPost> blogPosts;

            try
            {
                JSONObject data = returnData.getJSONObject("data");
                JSONObject featuredBlogPostRaw = data.optJSONObject("featuredBlogPost");
                // The featured post is optional: when it is missing the listener gets null and the
                // call still succeeds.
                featuredBlogPost = featuredBlogPostRaw == null ? null : new BlogPost(featuredBlogPostRaw);
                // optJSONArray yields null for a missing key, and the loaders then throw on
                // length(), so a missing list fails the whole call through the catch below.
                blogCategories = loadBlogCategories(data.optJSONArray("blogCategories"));
                blogPosts = loadBlogPosts(data.optJSONArray("blogPosts"));
            }
            catch (Exception ex)
            {
                listener.onComplete(false, null, null, null);
                return;
            }
            if (listener != null)
            {
                // Exceptions from the listener's own code are swallowed here so they do not travel
                // back into the HTTP callback.
                try
                {
                    listener.onComplete(true, featuredBlogPost, blogCategories, blogPosts);
                }
                catch (Exception ex)
                {
                }
            }
        });
    }

    /**
     * Wraps each element in order; optJSONObject gives null for a non-object element, and that
     * null goes to the BlogPost constructor unchanged.
     */
    private static ArrayList<BlogPost> loadBlogPosts(JSONArray blogPostsArray)
    {
        ArrayList<BlogPost> posts = new ArrayList<>();
        for (int i = 0; i < blogPostsArray.length(); i++)
        {
            JSONObject currentPost = blogPostsArray.optJSONObject(i);
            posts.add(new BlogPost(currentPost));
        }
        return posts;
    }

    private static ArrayList<BlogCategory> loadBlogCategories(JSONArray blogCategoriesArray)
    {
        ArrayList<BlogCategory> categories = new ArrayList<>();
        for (int i = 0; i < blogCategoriesArray.length(); i++)
        {
            JSONObject currentCategory = blogCategoriesArray.optJSONObject(i);
            categories.add(new BlogCategory(currentCategory));
        }
        return categories;
    }

    /**
     * Receives all three parts at once; on failure every part is null.
     */
    public interface ListListener
    {
        void onComplete(boolean success, BlogPost featuredBlogPost, ArrayList<BlogCategory> blogCategories, ArrayList<BlogPost> blogPosts);
    }
}
