/*
 * Groups curve presets under one pack row and exposes them as filters. Presets are loaded lazily
 * from CurvePreset rows whose PresetCurvePack column refers to this pack, and each preset is given
 * the pack's preview photo path.
 */
package com.welrovik.ultrapop.model;

import com.activeandroid.annotation.Table;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultrapop.R;

import java.util.ArrayList;
import java.util.List;

@Table(name = "PresetCurvePack")
public class PresetCurvePack extends FiltersPackModel {
    private List<PresetCurveModel> presets;

    @SuppressWarnings("unused")
    public void addPreset(PresetCurveModel preset) {
        // This only adds to the in-memory list. If it is called before getPresets, the list is
        // already non-null, so getPresets will skip the database query.
        if (presets == null) presets = new ArrayList<>();
        preset.setPreviewPhotoPath(getPreviewPhotoPath());
        presets.add(preset);
    }

    @Override
    public List<FilterModel> getFilters() {
        // Copies the presets into a new list so they can be returned as the wider FilterModel
        // type.
        return new ArrayList<>(getPresets());
    }

    @SuppressWarnings("unchecked")
    public List<PresetCurveModel> getPresets() {
        if (presets == null) {
            presets = getMany(PresetCurveModel.class, "PresetCurvePack");
        }
        // The preview path is reassigned on every call, including for presets that were already
        // cached.
        for (PresetCurveModel model : presets) {
            model.setPreviewPhotoPath(getPreviewPhoto());
        }
        return presets;
    }

    @Override
    public int getPreviewPhotoResource() {
        return R.drawable.preset_pack_preview;
    }

    @SuppressWarnings("unused")
    public void setPresets(List<PresetCurveModel> presets) {
        this.presets = presets;
    }
}
