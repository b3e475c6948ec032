/*
 * Shows one image, named by the "image" argument, in a zoomable PhotoView loaded through Glide,
 * with a back button that pops the navigation stack.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import lorvivik.ideappsolutions.com.R;

public class ImageViewFragment extends BaseFragment {
    
    //Arguments:
    public static final String KEY_ARG_IMAGE = "image";
    //-------------
    
    private String image;
    
    private PhotoView photoView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle must be present and carry KEY_ARG_IMAGE; the value is read before
        // the layout is inflated.
        this.image = getArguments().getString(KEY_ARG_IMAGE);
        return inflater.inflate(R.layout.fragment_image_view, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        this.photoView = view.findViewById(R.id.photo_view);
        // fitCenter scales the image so it fits entirely inside the view, keeping its aspect
        // ratio.
        Glide.with(view.getContext())
                .load(this.image)
                .fitCenter().into(this.photoView);
        
        View backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> Navigation.findNavController(view).popBackStack());
    }
}
