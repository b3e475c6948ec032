/*
 * Shows the user's promos as a list, loading account data and the promo list in parallel and
 * revealing the content once both have arrived. onViewCreated shows the progress bar, sets
 * pendingTasks to TASK_COUNT and starts both requests. Each callback stores its result and calls
 * asyncTaskCompleted, which counts completions and builds a PromosAdapter on the last one. The
 * first failure opens an error box whose button navigates back. Tapping a row opens the promo
 * screen with that promo's id, while the add button opens it with no arguments.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.promos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.PromoApi;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Promo;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class PromosFragment extends BaseFragment {
	private static final int TASK_COUNT = 2;

	private int pendingTasks;
	private boolean loadDataError;
	private View progressBar;
	private View contentLayout;
	private FloatingActionButton newPromoButton;
	private RecyclerView promosRecyclerView;
	private TextView noPromosTextView;

	private UserData userData;
	private ArrayList<Promo> promos;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_account_promos, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FragmentUtils.setTitleFromStringId(this, R.string.dest_my_account_promos);

		progressBar = view.findViewById(R.id.progress_bar);
		contentLayout = view.findViewById(R.id.content_layout);
		noPromosTextView = view.findViewById(R.id.no_promos_text);
		promosRecyclerView = view.findViewById(R.id.promos_recycler_view);
		promosRecyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
		promosRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		newPromoButton = view.findViewById(R.id.new_promo_button);
		newPromoButton.setOnClickListener(v -> onNewPromoButtonClicked());

		progressBar.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);

		// The counter and error flag are reset each time the view is created. Values left from an
		// earlier view would stop the list from ever appearing.
		pendingTasks = TASK_COUNT;
		loadDataError = false;

		UserApi.getMyAccountData(false, true, (success, userData) -> {
			if (success) {
				this.userData = userData;
				// Also published to PromoFragment's static userData field.
				PromoFragment.userData = userData;
			}

			asyncTaskCompleted(success);
		});

		PromoApi.index((boolean success, ArrayList<Promo> promos) -> {
			if (success) {
				this.promos = promos;
			}

			asyncTaskCompleted(success);
		});
	}

	/**
	 * Trace with both requests succeeding: 2 becomes 1 and nothing happens, then 1 becomes 0 and
	 * the adapter is built. If the first fails, the error box opens and loadDataError is set; the
	 * second callback then only decrements and returns. The decrement comes before the error
	 * check, so the count stays accurate after a failure.
	 */
	private void asyncTaskCompleted(boolean success) {
		// When FragmentUtils.isSafe reports false, the result is dropped without changing the
		// counter.
		if (!FragmentUtils.isSafe(this)) {
			return;
		}

		--pendingTasks;

		if (loadDataError) {
			return;
		}

		if (!success) {
			errorAlCargar();
			return;
		}

		// Only at zero are both userData and promos set, and the adapter's binding needs both. A
		// null or empty list still builds the adapter but also shows the no-promos text.
		if (pendingTasks == 0) {
			PromosAdapter promosAdapter = new PromosAdapter(promos);
			promosRecyclerView.setAdapter(promosAdapter);
			contentLayout.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			noPromosTextView.setVisibility(promos == null || promos.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * loadDataError is set first so the other pending callback cannot open a second box. The box's
	 * button casts the activity to MainActivity, so this requires MainActivity as host.
	 */
	private void errorAlCargar() {
		loadDataError = true;

		MsgBox.showString(getContext(), null,  getString(R.string.my_account_promos_fragment_load_error), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).getNavController().navigateUp();
			}
		});
	}

	/**
	 * Navigates with an empty bundle, without the KEY_ARG_PROMO_ID that onPromoSelected puts.
	 */
	private void onNewPromoButtonClicked() {
		Bundle args = new Bundle();
		Navigation.findNavController(getView()).navigate(R.id.dest_my_account_promo, args);
	}

	/**
	 * An inner class, so binding can read the fragment's userData. It keeps the list it was given
	 * when created.
	 */
	private class PromosAdapter extends RecyclerView.Adapter<PromoViewHolder> {
		private ArrayList<Promo> promos;

		public PromosAdapter(ArrayList<Promo> promos) {
			this.promos = promos;
		}

		@NonNull
		@Override
		public PromoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_my_account_promo, parent, false);
			return new PromoViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull PromoViewHolder holder, int position) {
			// Positions past the end of the list are left unbound.
			if (position < promos.size()) {
				Promo promo = promos.get(position);

				holder.bind(promo, userData);
				// The listener is set on every bind and captures this row's promo, so a recycled
				// holder opens the promo it currently shows.
				holder.itemView.setOnClickListener(v -> onPromoSelected(holder.itemView, promo));
			}
		}

		@Override
		public int getItemCount() {
			// A null list counts as zero rows.
			return promos != null ? promos.size() : 0;
		}

		private void onPromoSelected(View view, Promo promo) {
			Bundle args = new Bundle();
			args.putInt(PromoFragment.KEY_ARG_PROMO_ID, promo.id);
			Navigation.findNavController(view).navigate(R.id.dest_my_account_promo, args);
		}
	}
}
