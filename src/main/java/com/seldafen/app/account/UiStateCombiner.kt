package com.seldafen.app.account

/**
 * The 10th property takes first and the 11th takes first && !second, so the 11th is never true
 * while the 10th is false.
 */
internal class UiStateCombiner : suspend (AccountUiState, Boolean, Boolean) -> AccountUiState {
    // Only the 10th and 11th properties change; every other one is carried over from the state.
    override suspend fun invoke(state: AccountUiState, first: Boolean, second: Boolean): AccountUiState =
        state.copy(
            state.component1(),
            state.component2(),
            state.component3(),
            state.component4(),
            state.component5(),
            state.component6(),
            state.component7(),
            state.component8(),
            state.component9(),
            first,
            first && !second,
            state.component12(),
            state.component13(),
            state.component14(),
        )
}
