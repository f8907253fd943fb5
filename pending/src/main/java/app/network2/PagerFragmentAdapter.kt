// The hand-inlined androidx.viewpager2 FragmentStateAdapter internals that PagerFragmentAdapter
// carried (fragment bookkeeping, saved states, the fragment max-lifecycle mediator, garbage
// collection of stale fragments). The adapter now extends the library's FragmentStateAdapter,
// which does all of this; the text is kept here as it was. Not built.
	val fragmentManager = activity.supportFragmentManager
	val lifecycle = activity.lifecycle

	/**
	 * Keyed by position: one cached instance per page, reused when the page is bound again.
	 */
	val fragments = LongSparseArray<Fragment>()
	val savedStates = LongSparseArray<Fragment.SavedState?>() //LongSparseArray to prevent auto-boxing.

	var mediator: v0.c_2? = null
	/**
	 * Maps an item id to the container view id of the holder bound to it.
	 */
	val viewHolderIds: LongSparseArray<Int> = LongSparseArray<Int>()

	var isRestoring = false
	var gcPending = false
	init {
		// Stable ids let RecyclerView match holders to items, so getItemId must return a unique
		// value for each item.
		setHasStableIds(true)
	}

	override fun getItemCount(): Int = itemTypes.size

	/**
	 * The id equals the position, so containsItemId and the fragments keys use the same numbering.
	 */
	override fun getItemId(position: Int): Long = position.toLong()

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		// Only one RecyclerView at a time; a second attach throws.
		if(mediator != null) throw IllegalArgumentException()

		val newMediator = v0.c_2(this)
		mediator = newMediator

		val pager = v0.c_2.a(recyclerView)
		newMediator.d = pager

		val pageCallback = v0.b_2(newMediator)
		newMediator.a = pageCallback
		pager.registerOnPageChangeCallback(pageCallback)

		val dataObserver = l0.Q_2(newMediator, 2)
		newMediator.b = dataObserver
		registerAdapterDataObserver(dataObserver)

		val lifecycleObserver = m0.a_2(newMediator, 5)
		newMediator.c = lifecycleObserver
		lifecycle.addObserver(lifecycleObserver)
	}

	override fun onBindViewHolder(holder: FragmentViewHolder, position: Int) {
		val itemId = holder.itemId
		val container = holder.itemView as FrameLayout
		val id = container.id
		val boundItemId: Long? = getItemIdForViewHolder(id)

		// If the container still holds another item, that item's fragment is removed before the
		// container is rebound.
		if (boundItemId != null && boundItemId != itemId) {
			removeFragment(boundItemId)
			viewHolderIds.remove(boundItemId)
		}

		viewHolderIds.put(itemId, id)

		val positionId = position.toLong()
		if (fragments.indexOfKey(positionId) < 0) {
			// ... (the page mapping, now in createFragment)

			// This works only before the fragment is added. A null state means the fragment starts
			// fresh.
			instantiatedFragment.setInitialSavedState(savedStates.get(positionId))

			fragments.put(positionId, instantiatedFragment)
		}

		if (container.isAttachedToWindow) {
			if (container.parent != null) {
				throw IllegalStateException("Design assumption violated.")
			}
			container.addOnLayoutChangeListener(v0.a_2(this, container, holder))
		}
		gcFragments()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FragmentViewHolder {
		val container = FrameLayout(parent.context)
		// -1 is MATCH_PARENT, so each page fills the pager.
		container.layoutParams = ViewGroup.LayoutParams(-1, -1)
		// The unique id links this container to its item in viewHolderIds.
		container.id = View.generateViewId()
		// The container saves no view state of its own; fragment state is kept in savedStates
		// instead.
		container.setSaveEnabled(false)

		return FragmentViewHolder(container)
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		// Throws if the adapter is not attached.
		val currentMediator = mediator!!
		v0.c_2.a(recyclerView).unregisterOnPageChangeCallback(currentMediator.a)
		currentMediator.f.unregisterAdapterDataObserver(
			currentMediator.b
		)
		currentMediator.f.lifecycle.removeObserver(currentMediator.c)

		currentMediator.d = null
		mediator = null
	}

	override fun onFailedToRecycleView(holder: FragmentViewHolder): Boolean {
		// Recycle the view even if it still has transient state.
		return true
	}

	override fun onViewAttachedToWindow(holder: FragmentViewHolder) {
		placeFragmentInViewHolder(holder)
		gcFragments()
	}

	override fun onViewRecycled(holder: FragmentViewHolder) {
		val container = holder.itemView as FrameLayout
		val id = container.id
		val itemId = getItemIdForViewHolder(id)

		if (itemId != null) {
			removeFragment(itemId)
			viewHolderIds.remove(itemId)
		}
	}

	fun containsItemId(itemId: Long): Boolean {
		return itemId in 0..(itemTypes.size - 1).toLong()
	}

	/**
	 * Убирает фрагменты, которые больше не относятся ни к одному элементу или холдеру.
	 */
	fun gcFragments() {
		// No transaction can be committed after state is saved, so removal waits for a later call.
		if (!gcPending || fragmentManager.isStateSaved) {
			return
		}

		// Ids are collected first because removeFragment changes fragments during the loop.
		val toRemove = ArraySet<Long>()
		run {
			var ix = 0
			// First pass: fragments whose id is past the end of itemTypes.
			while (ix < fragments.size()) {
				val itemId = fragments.keyAt(ix)
				if (!containsItemId(itemId)) {
					toRemove.add(itemId)
					viewHolderIds.remove(itemId)
				}
				ix++
			}
		}

		// Second pass: fragments with no bound holder, except those whose view still has a parent.
		if (!isRestoring) {
			gcPending = false
			var ix = 0
			while (ix < fragments.size()) {
				val itemId = fragments.keyAt(ix)

				if (viewHolderIds.indexOfKey(itemId) < 0) {
					val fragment = fragments[itemId]

					if (fragment != null && fragment.view != null && fragment.view!!.parent != null) {
						ix++
						continue
					}
					toRemove.add(itemId)
				}
				ix++
			}
		}


		for (itemId in toRemove) {
			removeFragment(itemId)
		}
	}

	fun getItemIdForViewHolder(viewHolderId: Int): Long? {
		var itemId: Long? = null


		var ix = 0
		// Linear scan; a container id found under two item ids throws.
		while (ix < viewHolderIds.size()) {
			if (viewHolderIds.valueAt(ix) == viewHolderId) {
				if (itemId != null) {
					throw IllegalStateException(
						"Design assumption violated: a ViewHolder can only be bound to one item at a time."
					)
				}
				itemId = viewHolderIds.keyAt(ix)
			}
			ix++
		}
		return itemId
	}

	/**
	 * Добавляет фрагмент элемента в контейнер холдера, при необходимости через транзакцию.
	 */
	fun placeFragmentInViewHolder(holder: FragmentViewHolder) {
		val itemId = holder.itemId
		val fragment: Fragment? = fragments.get(itemId)
		if (fragment == null) {
			throw IllegalStateException("Design assumption violated.")
		}
		val container = holder.itemView as FrameLayout
		val fragmentView = fragment.view

		// A fragment that is not added cannot have a view here.
		if (!fragment.isAdded && fragmentView != null) {
			throw IllegalStateException("Design assumption violated.")
		}


		if (fragment.isAdded && fragmentView == null) {
			fragmentManager.registerFragmentLifecycleCallbacks(
				s.a_2(
					this,
					fragment,
					container
				),
				false
			)
			return
		}
		// The view is already in a layout; move it only if that layout is another container.
		if (fragment.isAdded && fragmentView!!.parent != null) {
			if (fragmentView.parent != container) {
				attachViewToLayout(fragmentView, container)
			}
			return
		}
		if (fragment.isAdded) {
			attachViewToLayout(fragmentView!!, container)

			return
		}

		// A commit now would throw, so return without adding. No observer is added once the
		// manager is destroyed.
		if (fragmentManager.isStateSaved) {
			if (!fragmentManager.isDestroyed) {
				lifecycle.addObserver(androidx.lifecycle.f_2(this, holder))
			}
			return
		}

		fragmentManager.registerFragmentLifecycleCallbacks(
			s.a_2(
				this,
				fragment,
				container
			),
			false
		)


		// Tagged f plus the item id, capped at STARTED, and added synchronously.
		fragmentManager.beginTransaction().add(fragment, "f" + holder.itemId).setMaxLifecycle(
			fragment,
			Lifecycle.State.STARTED
		).commitNow()

		mediator!!.b(false)
	}

	/**
	 * Сохраняет состояние фрагмента, пока элемент ещё существует, и удаляет фрагмент.
	 */
	fun removeFragment(itemId: Long) {
		val fragment: Fragment? = fragments.get(itemId)
		if (fragment == null) {
			return
		}
		val fragmentView = fragment.view
		if (fragmentView != null) {
			val viewParent = fragmentView.parent
			// Assumes the view's parent is a FrameLayout holder container, and empties it.
			if (viewParent != null) (viewParent as FrameLayout).removeAllViews()
		}

		// True when the item no longer exists, so its saved state is dropped.
		val shouldDelayFragmentRemoval: Boolean = !containsItemId(itemId)
		if (shouldDelayFragmentRemoval) {
			savedStates.remove(itemId)
		}

		// Never added: there is nothing to commit, so the fragment is only forgotten.
		if (!fragment.isAdded) {
			fragments.remove(itemId)
			return
		}

		// The fragment stays in the map, and gcPending lets gcFragments retry the removal.
		if (fragmentManager.isStateSaved) {
			gcPending = true
			return
		}

		// State is saved only for items that still exist, so rebinding can restore it.
		if (fragment.isAdded && containsItemId(itemId)) {
			savedStates.put(itemId, fragmentManager.saveFragmentInstanceState(fragment))
		}

	fragmentManager.beginTransaction().remove(fragment).commitNow()
	fragments.remove(itemId)
}

public companion object {
	fun attachViewToLayout(fragmentView: View, container: FrameLayout ) {
		// The container holds at most one child view.
		if (container.childCount > 1) {
			throw IllegalStateException("Design assumption violated.")
		}
		if ((fragmentView.parent == container)) {
			return
		}
		if (container.getChildCount() > 0) {
			container.removeAllViews()
		}
		// A view can have only one parent, and addView throws if the view still has one.
		if (fragmentView.parent != null) {
			 (fragmentView.getParent() as ViewGroup).removeView(fragmentView)
		}
		container.addView(fragmentView)
	}
}
}
